/*
 * Subclasses merge several WorkManager output Data objects into one result.
 */
package unnamed;

import java.util.List;

public abstract class WorkOutputBuilder {
    abstract public androidx.work.Data buildResult(final List<androidx.work.Data> outputs);
}
