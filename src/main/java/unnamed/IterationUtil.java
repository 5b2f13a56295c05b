/*
 * Repeatedly applies an operation, passing each step's input and result to a check that returns
 * the next input or null to stop, and returns the last result.
 */
package unnamed;

import java.io.IOException;

public abstract class IterationUtil {

    public static Object iterate(int maxIterations, Object initialState, IoFunction operation, Accumulator continuationCheck) throws IOException {
        if (maxIterations < 1)
            return operation.apply(initialState);

        Object prev = null;
        Object current = initialState;
        while (true) {
            prev = operation.apply(current);
            current = continuationCheck.next(current, prev);
            if (current == null || --maxIterations < 1)
                break;
        }
        return prev;
    }



}
