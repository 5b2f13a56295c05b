/*
 * Reports a battery-not-low constraint, with type 9, for work specs that require it. A tracked
 * value of false counts as constrained.
 */
package unnamed;

public final class BatteryNotLowController extends ConstraintController {
    public final int constraintType;

    public BatteryNotLowController(ConstraintTracker tracker) {
        super(tracker);
        Intrinsics.checkNotNullParameter(tracker, "tracker");
        this.constraintType = 9;
    }

    @Override
    public int getConstraintType() {
        return this.constraintType;
    }

    @Override
    public boolean isConstrained(WorkSpec workSpec) {
        Intrinsics.checkNotNullParameter(workSpec, "workSpec");
        return workSpec.constraints.requiresBatteryNotLow();
    }

    @Override
    public boolean isValueConstrained(Object obj) {
        // Unboxes the tracked value, so null throws NullPointerException and a non-Boolean throws
        // ClassCastException.
        return isConstrainedBy((Boolean) obj);
    }

    public boolean isConstrainedBy(boolean batteryNotLow) {
        // True means the battery is not low, so the work is unconstrained.
        return !batteryNotLow;
    }
}
