/*
 * Receives either a parsed RssFeed or the exception that prevented it.
 */
package unnamed;

public interface Callback3
{
	void onSuccess(RssFeed feed);
	void onError(Exception ex);
}
