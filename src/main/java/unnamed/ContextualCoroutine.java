/*
 * Base for a coroutine that is also a job. The constructor can link it to the parent job found in
 * the given context, then stores that context with itself added. resumeWith turns a result into a
 * completion state once and, unless children are still pending, passes it to onResumed.
 * resumeResult splits such a state into the onFailed or onResult hooks.
 */
package unnamed;

public abstract class ContextualCoroutine extends JobBase implements Supplier, Continuation, Scope {
	public final ErrorReporter context;

	public ContextualCoroutine(ErrorReporter parentContext, boolean initParentJob, boolean active) {
		super(active);
		if (initParentJob) {
			initParent((Supplier) parentContext.get(Supplier.KEY));
		}
		this.context = parentContext.plus(this);
	}

	@Override
	public String describeCancellation() {
		return DebugNames.simpleName(this) + " was cancelled";
	}

	public void onResumed(Object state) {
		afterCompletion(state);
	}

	public void onFailed(Throwable cause, boolean handled) {
	}

	public void onResult(Object value) {
	}

	public final void dispatchResume(Channel channel, Object receiver, SelectionCallback selectionCallback) {
		channel.start(selectionCallback, receiver, this);
	}

	@Override
	public final void handleException(Throwable exception) {
		ExceptionHandling.handle(this.context, exception);
	}

	@Override
	public boolean isActive() {
		return super.isActive();
	}

	@Override
	public final ErrorReporter getContext() {
		return this.context;
	}

	@Override
	public ErrorReporter getCoroutineContext() {
		return this.context;
	}

	@Override
	public String nameString() {
		// When the context carries a name, it is quoted and prefixed; for example, the name io
		// gives "io": followed by the base string.
		String name = ContextNames.nameOf(this.context);
		if (name == null) {
			return super.nameString();
		}
		return "\"" + name + "\":" + super.nameString();
	}

	@Override
	public final void resumeResult(Object state) {
		if (state instanceof FailedState) {
			FailedState failed = (FailedState) state;
			onFailed(failed.cause, failed.isHandled());
		} else {
			onResult(state);
		}
	}

	@Override
	public final void resumeWith(Object result) {
		Object state = completeOnce(ResultStates.toState(result, null, 1, null));
		// WAITING_CHILDREN means completion waits on child jobs, so onResumed is not called yet.
		if (state == JobStates.WAITING_CHILDREN) {
			return;
		}
		onResumed(state);
	}
}
