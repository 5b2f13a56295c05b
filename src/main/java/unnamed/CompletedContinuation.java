/*
 * Records the final state of a resumed continuation: the result value, an optional cancel handler,
 * an optional cancellation callback, an optional resume token, and the cause if it was cancelled.
 * Instances never change after construction; changes are made by copying, either directly or
 * through copyWithDefaults, which takes each field from the old instance or from an argument
 * according to a bit mask. Equality, hashing and the text form cover all five fields.
 * invokeHandlers passes the stored handlers back to a CancellableContinuationImpl to run.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

public final class CompletedContinuation {
    /**
     * Non-null means the continuation was cancelled; isCancelled reads only this field.
     */
    public final Throwable cancelCause;
    public final AbstractSourceItem cancelHandler;
    public final Object idempotentResume;
    public final Function1 onCancellation;
    public final Object result;

    /**
     * Stores the five values as given, and any of them may be null.
     */
    public CompletedContinuation(Object obj, AbstractSourceItem abstractSourceItem, Function1 invokable, Object obj2, Throwable th) {
        this.result = obj;
        this.cancelHandler = abstractSourceItem;
        this.onCancellation = invokable;
        this.idempotentResume = obj2;
        this.cancelCause = th;
    }

    // A set bit in mask keeps this instance's value for the matching argument
    public static CompletedContinuation copyWithDefaults(CompletedContinuation completedContinuation, Object obj, AbstractSourceItem abstractSourceItem, Function1 invokable, Object obj2, Throwable th, int mask, Object marker) {
        // Bits 1, 2, 4, 8 and 16 map to result, cancelHandler, onCancellation, idempotentResume
        // and cancelCause, in that order. For example, mask 15 keeps the first four fields and
        // takes only the new throwable, which gives a cancelled copy of an otherwise unchanged
        // record.
        if ((mask & 1) != 0) {
            obj = completedContinuation.result;
        }
        if ((mask & 2) != 0) {
            abstractSourceItem = completedContinuation.cancelHandler;
        }
        AbstractSourceItem abstractSourceItem2 = abstractSourceItem;
        if ((mask & 4) != 0) {
            invokable = completedContinuation.onCancellation;
        }
        Function1 invokable2 = invokable;
        if ((mask & 8) != 0) {
            obj2 = completedContinuation.idempotentResume;
        }
        Object obj3 = obj2;
        if ((mask & 16) != 0) {
            th = completedContinuation.cancelCause;
        }
        // The copy is always a new instance, and the original is left as it was.
        return completedContinuation.copy(obj, abstractSourceItem2, invokable2, obj3, th);
    }

    public final CompletedContinuation copy(Object result, AbstractSourceItem cancelHandler, Function1 onCancellation, Object idempotentResume, Throwable cancelCause) {
        return new CompletedContinuation(result, cancelHandler, onCancellation, idempotentResume, cancelCause);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CompletedContinuation)) {
            return false;
        }
        CompletedContinuation completedContinuation = (CompletedContinuation) other;
        // Two records are equal only when all five fields match pairwise through
        // Intrinsics.areEqual.
        return Intrinsics.areEqual(this.result, completedContinuation.result) && Intrinsics.areEqual(this.cancelHandler, completedContinuation.cancelHandler) && Intrinsics.areEqual(this.onCancellation, completedContinuation.onCancellation) && Intrinsics.areEqual(this.idempotentResume, completedContinuation.idempotentResume) && Intrinsics.areEqual(this.cancelCause, completedContinuation.cancelCause);
    }

    @Override
    public int hashCode() {
        Object obj = this.result;
        // Each field's hash is added and the running sum multiplied by 31, with null fields adding
        // 0. A record whose fields are all null hashes to 0.
        int result = (obj == null ? 0 : obj.hashCode()) * 31;
        AbstractSourceItem abstractSourceItem = this.cancelHandler;
        int cancelHandler = (result + (abstractSourceItem == null ? 0 : abstractSourceItem.hashCode())) * 31;
        Function1 invokable = this.onCancellation;
        int onCancellation = (cancelHandler + (invokable == null ? 0 : invokable.hashCode())) * 31;
        Object obj2 = this.idempotentResume;
        int idempotentResume = (onCancellation + (obj2 == null ? 0 : obj2.hashCode())) * 31;
        Throwable th = this.cancelCause;
        return idempotentResume + (th != null ? th.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "CompletedContinuation(result=" + this.result + ", cancelHandler=" + this.cancelHandler + ", onCancellation=" + this.onCancellation + ", idempotentResume=" + this.idempotentResume + ", cancelCause=" + this.cancelCause + ')';
    }

    /**
     * Bits 2, 4, 8 and 16 of i replace the matching argument with null. Bit 1 is not tested, so
     * the result is always taken as passed, and the marker argument is not read.
     */
    public CompletedContinuation(Object obj, AbstractSourceItem abstractSourceItem, Function1 invokable, Object obj2, Throwable th, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this(obj, (i & 2) != 0 ? null : abstractSourceItem, (i & 4) != 0 ? null : invokable, (i & 8) != 0 ? null : obj2, (i & 16) != 0 ? null : th);
    }

    public final boolean isCancelled() {
        return this.cancelCause != null;
    }

    /**
     * Runs the cancel handler before the onCancellation callback, each only when set, and hands
     * both the same throwable. With neither set, the call does nothing.
     */
    public final void invokeHandlers(CancellableContinuationImpl cancellableContinuationImpl, Throwable th) {
        AbstractSourceItem abstractSourceItem = this.cancelHandler;
        if (abstractSourceItem != null) {
            cancellableContinuationImpl.callCancelHandler(abstractSourceItem, th);
        }
        Function1 invokable = this.onCancellation;
        if (invokable != null) {
            cancellableContinuationImpl.callOnCancellation(invokable, th);
        }
    }
}
