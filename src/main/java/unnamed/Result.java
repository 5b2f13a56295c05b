package unnamed;

import java.io.Serializable;

/**
 * Encodes an outcome as a plain Object: success returns the value unchanged, and a failure is a
 * Failure holding a non-null Throwable. isFailure and exceptionOrNull tell the two apart with an
 * instanceof test, returning false or null for any other value.
 */
public abstract class Result<T> implements Serializable {

    public static final Companion Companion = new Companion();

    public static <T> Object success(T t) {
        return t;
    }


    public static final Throwable exceptionOrNull(Object o) {
        return o instanceof Failure ? ((Failure) o).exception : null;
    }

    public static final boolean isFailure(Object o) {
        return o instanceof Failure;
    }

    public static final class Failure implements Serializable {
        public final Throwable exception;

        public Failure(Throwable exception) {
            Intrinsics.checkNotNullParameter(exception, "exception");
            this.exception = exception;
        }

        @Override
        public boolean equals(Object o) {
            // Two failures are equal when their exceptions are equal, and hashCode uses the same
            // exception, so equal failures hash alike.
            return o instanceof Failure && Intrinsics.areEqual(this.exception, ((Failure) o).exception);
        }

        @Override
        public int hashCode() {
            return this.exception.hashCode();
        }

        @Override
        public String toString() {
            return "Failure(" + this.exception + ')';
        }
    }


    public static final class Companion {
    }
}
