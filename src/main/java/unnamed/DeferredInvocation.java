/*
 * Captures a fixed set of arguments at construction so that a call to TrackLogger.applyState can
 * run later, for example when handed to a thread or queue as a Runnable. run passes the owner and
 * all ten stored values to applyState in the same order the constructor received them. Adding a
 * parameter therefore means changing the fields, the constructor and run together.
 */
package unnamed;

public final class DeferredInvocation implements Runnable {

	public final TrackLogger owner;

	public final Track request;

	public final int limit;

	public final boolean enabled;

	public final long timeoutMillis;

	public final String tag;

	public final boolean strict;

	public final boolean retainState;

	public final boolean dryRun;

	public final boolean silent;

	public final boolean background;

	public DeferredInvocation(
			TrackLogger owner,
			Track request,
			int limit,
			boolean enabled,
			long timeoutMillis,
			String tag,
			boolean strict,
			boolean retainState,
			boolean dryRun,
			boolean silent,
			boolean background
	) {
		this.owner = owner;
		this.request = request;
		this.limit = limit;
		this.enabled = enabled;
		this.timeoutMillis = timeoutMillis;
		this.tag = tag;
		this.strict = strict;
		this.retainState = retainState;
		this.dryRun = dryRun;
		this.silent = silent;
		this.background = background;
	}

	@Override
	public final void run() {
		TrackLogger.applyState(
				owner,
				request,
				limit,
				enabled,
				timeoutMillis,
				tag,
				strict,
				retainState,
				dryRun,
				silent,
				background
		);
	}

}
