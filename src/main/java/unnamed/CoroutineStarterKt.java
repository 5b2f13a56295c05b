/*
 * Builds a continuation for block and obj that reports to completion, passes it through
 * intercepted, then resumes it once with a successful Unit result so the block starts running.
 */
package unnamed;

import kotlin.Unit;

public abstract class CoroutineStarterKt {
    public static final void startCoroutine(SelectionCallback block, Object obj, Continuation completion) {
        Intrinsics.checkNotNullParameter(block, "<this>");
        Intrinsics.checkNotNullParameter(completion, "completion");
        Continuation continuation = CoroutineSupportBase.intercepted(CoroutineSupportBase.createCoroutineUnintercepted(block, obj, completion));
        Result.Companion companion = Result.companion;
        continuation.resumeWith(Result.constructorImpl(Unit.INSTANCE));
    }
}
