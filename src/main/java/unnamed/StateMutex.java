/*
 * A slot whose _state holds null when free, the none marker, the pending marker, or a parked
 * CancelDispatcher. All changes go through STATE_UPDATER. allocate sets none on a free slot, and
 * release resets it to null. lockSuspend parks a waiter in place of none, unlock wakes that waiter
 * or turns none into pending, and tryAcquire reports and clears a pending signal.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import kotlin.Unit;

public final class StateMutex extends FlowSlot {
    public static final AtomicReferenceFieldUpdater STATE_UPDATER = AtomicReferenceFieldUpdater.newUpdater(StateMutex.class, Object.class, "_state");
    private volatile Object _state;

    public static final AtomicReferenceFieldUpdater stateUpdater() {
        return STATE_UPDATER;
    }

    @Override
    public boolean allocate(Object obj) {
        return tryLockState((StateFlowOwner) obj);
    }

    @Override
    public Continuation[] release(Object obj) {
        return clearWaiters((StateFlowOwner) obj);
    }

    public boolean tryLockState(StateFlowOwner expect) {
        // Any non-null state means the slot is already in use.
        if (STATE_UPDATER.get(this) != null) {
            return false;
        }
        STATE_UPDATER.set(this, StateSymbols.none());
        return true;
    }

    public final Object lockSuspend(Continuation continuation) {
        CancelDispatcher cancellable = new CancelDispatcher(CoroutineSupportBase.intercepted(continuation), 1);
        cancellable.initCancellability();
        // If the state is no longer none, for example pending after an earlier unlock, the waiter
        // resumes at once instead of parking.
        if (!stateUpdater().compareAndSet(this, StateSymbols.none(), cancellable)) {
            Result.Companion companion = Result.Companion;
            cancellable.resumeWith(Result.success(Unit.INSTANCE));
        }
        Object result = cancellable.getResult();
        if (result == CoroutineSupport.getCoroutineSuspended()) {
            DebugProbes.probeCoroutineSuspended(continuation);
        }
        // Returns the suspended marker while the waiter is parked, otherwise Unit.
        return result == CoroutineSupport.getCoroutineSuspended() ? result : Unit.INSTANCE;
    }

    public Continuation[] clearWaiters(StateFlowOwner expect) {
        STATE_UPDATER.set(this, null);
        return FlowSlots.EMPTY_RESUMES;
    }

    public final void unlock() {
        AtomicReferenceFieldUpdater atomicReferenceFieldUpdater = STATE_UPDATER;
        // Loops only when a compare-and-set loses a race with another state change.
        while (true) {
            Object obj = atomicReferenceFieldUpdater.get(this);
            if (obj == null) {
                return;
            }
            if (obj == StateSymbols.pending()) {
                return;
            }
            if (obj == StateSymbols.none()) {
                if (STATE_UPDATER.compareAndSet(this, obj, StateSymbols.pending())) {
                    return;
                }
            } else if (STATE_UPDATER.compareAndSet(this, obj, StateSymbols.none())) {
                Continuation waiter = (CancelDispatcher) obj;
                Result.Companion companion = Result.Companion;
                waiter.resumeWith(Result.success(Unit.INSTANCE));
                return;
            }
        }
    }

    public final boolean tryAcquire() {
        Object andSet = STATE_UPDATER.getAndSet(this, StateSymbols.none());
        Intrinsics.checkNotNull(andSet);
        // True only when an unlock has signalled since the last reset; resetting to none consumes
        // that signal.
        return andSet == StateSymbols.pending();
    }
}
