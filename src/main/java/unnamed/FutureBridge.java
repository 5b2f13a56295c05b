/*
 * Bridges a completion-callback value and a CompletableFuture in both directions. toFuture
 * registers a handler so that, when the supplier completes, the future gets getValue's result or
 * its exception. linkFuture makes any completion of the future, whether normal, failed or
 * cancelled, call cancel on the supplier.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public abstract class FutureBridge {


    public static final CompletableFuture toFuture(ValueSupplier supplier) {

        CompletableFuture future = new CompletableFuture<>();
        linkFuture(supplier, future);
        final class CompletionHandler extends LambdaBase implements Function1 {


            public CompletionHandler() {
                super(1);
            }

            @Override
            public Object invoke(Object value) {
                this.invoke((Throwable) value);
                return Unit.INSTANCE;
            }

            /**
             * The cause is not read; the outcome comes from getValue alone, and anything it throws
             * completes the future exceptionally.
             */
            public final void invoke(Throwable cause) {
                try {
                    future.complete(supplier.getValue());
                } catch (Throwable e) {
                    future.completeExceptionally(e);
                }

            }
        }

        Function1 completionHandler = new CompletionHandler();
        supplier.invokeOnCompletion(completionHandler);
        return future;

    }

    public static final void linkFuture(Supplier deferred, CompletableFuture future) {
        future.handle((BiFunction<Object, Throwable, Unit>) (value, throwable) -> forwardCompletion(deferred, value, throwable));
    }

    public static final Unit forwardCompletion(Supplier deferred, Object value, Throwable throwable) {
        CancellationException completionException = null;

        // A null throwable means normal completion and passes cancel(null); a
        // CancellationException is passed on as is; any other failure is wrapped in a new one
        // built from it. This also runs after toFuture's own handler has completed the future.
        if (throwable != null) {
            completionException = throwable instanceof CancellationException ? (CancellationException) throwable : null;
            if (completionException == null)
                completionException = CancellationExceptions.create("CompletableFuture was completed exceptionally", throwable);
        }
        deferred.cancel(completionException);
        return Unit.INSTANCE;
    }
}
