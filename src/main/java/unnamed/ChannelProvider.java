/*
 * Joins Scope and MessageChannel and adds access to a MessageChannel through getChannel.
 */
package unnamed;

public interface ChannelProvider extends Scope, MessageChannel {
	public MessageChannel getChannel();
}
