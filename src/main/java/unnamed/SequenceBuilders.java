/*
 * Builds Sequence objects from an iterator or from a seed and a next function. Iterator-backed
 * sequences are wrapped by constrainOnce, and a null seed yields the empty sequence instead of a
 * generator.
 */
package unnamed;

import java.util.Iterator;
import kotlin.jvm.functions.Function1;

public abstract class SequenceBuilders extends SequenceBase {

    public static Sequence asSequence(final Iterator iterator) {
        Intrinsics.checkNotNullParameter(iterator, "<this>");
        // The anonymous sequence hands out the same iterator on every call, so it is wrapped to
        // restrict it to one pass.
        return constrainOnce(
                new Sequence() {
                    public Iterator iterator() {
                        return iterator;
                    }
                }
        );
    }

    public static final Sequence constrainOnce(Sequence sequence) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        // An already constrained sequence is returned as is, so repeated calls never nest
        // wrappers.
        return !(sequence instanceof ConstrainedSequence)
                ? new ConstrainedSequence(sequence)
                : sequence;
    }

    public static Sequence generateSequence(final Object seed, Function1 nextFunction) {
        Intrinsics.checkNotNullParameter(nextFunction, "nextFunction");
        // Supplies the seed as the first element
        final class SeedSupplier extends LambdaBase implements ValueSupplier2 {
            public SeedSupplier() {
                super(0);
            }

            @Override
            public final Object getValue() {
                return seed;
            }
        }
        // A null seed is checked only after the generator class is declared; it returns
        // EmptySequence, so nextFunction is never called.
        if (seed == null) {
            return EmptySequence.INSTANCE;
        }
        return new GeneratorSequence(new SeedSupplier(), nextFunction);
    }
}
