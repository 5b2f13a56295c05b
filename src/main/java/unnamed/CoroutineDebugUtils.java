/*
 * Resolves, once at class load, the canonical class names used for stack trace recovery and builds
 * a single artificial frame. If a name lookup throws, a fixed name is used instead.
 */
package unnamed;

public abstract class CoroutineDebugUtils {
    public static final StackTraceElement artificialFrame = new ArtificialFrameFactory().create();
    public static final String baseContinuationName;
    public static final String recoveryClassName;

    static {
        Object nameResult;
        try {
            // A failure is captured as a Result instead of escaping the static initializer, where
            // it would leave the class unusable.
            nameResult = Result.wrap(BaseContinuationImpl.class.getCanonicalName());
        } catch (Throwable e) {
            nameResult = Result.wrap(ExceptionHelper.createFailure(e));
        }
        // Fall back to the known class name when the lookup failed
        baseContinuationName = (String) (Result.exceptionOrNull(nameResult) != null ? "kotlin.coroutines.jvm.internal.BaseContinuationImpl" : nameResult);
        Object recoveryResult;
        try {
            recoveryResult = Result.wrap(CoroutineDebugUtils.class.getCanonicalName());
        } catch (Throwable e) {
            recoveryResult = Result.wrap(ExceptionHelper.createFailure(e));
        }
        recoveryClassName = (String) (Result.exceptionOrNull(recoveryResult) != null ? "kotlinx.coroutines.internal.StackTraceRecoveryKt" : recoveryResult);
    }

    /**
     * Returns its argument unchanged.
     */
    public static final Throwable unwrap(Throwable th) {
        return th;
    }
}
