/*
 * Runs a handler for an element that was never delivered and collects any exception it throws.
 * callUndeliveredHandler hands a wrapped failure to CoroutineExceptions.handle with the given
 * reporter. invokeHandler instead returns the failure so that several handler runs can share one
 * exception. OnUndeliveredHandler defers a single callUndeliveredHandler call until it is invoked.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public abstract class UndeliveredElements {
    public static final Function1 createUndeliveredHandler(
            Function1 handler,
            Object value,
            ErrorReporter reporter) {
        return new OnUndeliveredHandler(handler, value, reporter);
    }

    public static final void callUndeliveredHandler(
            Function1 handler,
            Object value,
            ErrorReporter reporter) {
        UndeliveredHandlerException ex = invokeHandler(handler, value, null);
        if (ex != null) {
            CoroutineExceptions.handle(reporter, ex);
        }
    }

    public static final UndeliveredHandlerException invokeHandler(
            Function1 handler,
            Object value,
            UndeliveredHandlerException exception) {
        try {
            handler.invoke(value);
        } catch (Throwable t) {
            // A throwable that is not already this exception's cause is attached as suppressed to
            // an existing exception. The first failure, or a repeat of the same cause, is wrapped
            // in a new UndeliveredHandlerException.
            if (exception == null || exception.getCause() == t) {
                return new UndeliveredHandlerException("Exception in undelivered element handler for " + value, t);
            } else {
                ThrowableUtils.addSuppressed(exception, t);
            }
        }
        return exception;
    }

    public static UndeliveredHandlerException invokeHandlerDefault(Function1 invokable, Object obj, UndeliveredHandlerException exception, int mask, Object unused) {
        // Bit 2 of mask discards the passed exception, as if null had been given.
        if ((mask & 2) != 0) {
            exception = null;
        }
        return invokeHandler(invokable, obj, exception);
    }

    private static final class OnUndeliveredHandler extends LambdaBase implements Function1 {
        @Override
        public Object invoke(Object throwable) {
            this.invoke((Throwable) throwable);
            return Unit.INSTANCE;
        }

        /**
         * The throwable passed in is ignored; the stored handler, value and reporter are used
         * instead.
         */
        public final void invoke(Throwable it) {
            callUndeliveredHandler(this.handler, this.value, this.reporter);
        }

        private final Function1 handler;
        private final Object value;
        private final ErrorReporter reporter;

        public OnUndeliveredHandler(Function1 handler, Object value, ErrorReporter reporter) {
            super(1);
            this.handler = handler;
            this.value = value;
            this.reporter = reporter;
        }
    }
}
