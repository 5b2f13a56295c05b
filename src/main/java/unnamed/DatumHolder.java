/*
 * Interface for objects that expose a PeriodLimits value through getDatum.
 */
package unnamed;

public interface DatumHolder {
    PeriodLimits getDatum();
}
