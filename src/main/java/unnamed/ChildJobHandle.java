/*
 * Links a child job to its owner job: cancellation of the owner is passed down to the child, and a
 * child's cancellation cause is passed up to the owner.
 */
package unnamed;

import kotlin.Unit;

public final class ChildJobHandle extends CancellingJobNode implements JobChildLink {

    public final CancellableChild job;

    public ChildJobHandle(CancellableChild job) {
        this.job = job;
    }
    @Override
    public boolean childCancelled(Throwable cause) {
        return this.getOwnerJob().cancelFromChild(cause);
    }
    @Override
    public OwnerJob getParent() {
        return getOwnerJob();
    }
    @Override
    public Object invoke(Object o) {
        // The argument is cast to Throwable before being handled.
        handleCancellation((Throwable) o);
        return Unit.INSTANCE;
    }
    @Override
    public void handleCancellation(Throwable cause) {
        job.onParentCancelled(getOwnerJob());
    }

}
