/*
 * Presents a wrapped date-time field's value divided by a fixed divisor of at least 2, using floor
 * division so negative values round down. Reads, bounds and differences divide the wrapped value;
 * set, add and rounding multiply back up, and set keeps the wrapped value's remainder.
 */
package unnamed;

public class DividedDateTimeField extends DelegatingDateTimeField {

    public DividedDateTimeField(DateTimeField dateTimeField, DurationField durationField, DateTimeFieldType divType, int divisor) {
        super(dateTimeField, divType);
        if(divisor<2) {
            throw new IllegalArgumentException("The divisor must be at least 2");
        } else {
            DurationField unitField = dateTimeField.getDurationField();
            if(unitField == null) {
                this.dividedDuration = null;
            } else {
                this.dividedDuration = new ScaledDurationField(unitField, divType.getDurationType(), divisor);
            }

            this.durationField = durationField;
            this.divisor = divisor;
            // floor division, so negative bounds round towards negative infinity
            int i = dateTimeField.getMinimumValue();
            // With a wrapped range of -5..9 and divisor 10, fMin is (-4)/10 - 1 = -1 and fMax is
            // 9/10 = 0.
            int fMin=(i>=0)?i/divisor:(i+1)/divisor - 1;

            i = dateTimeField.getMaximumValue();
            int fMax=(i>=0)?i/divisor:(i+1)/divisor - 1;

            this.minQuotient = fMin;
            this.maxQuotient = fMax;
        }
    }

    public DividedDateTimeField(DateTimeField dateTimeField, DateTimeFieldType divType, int divisor) {
        this(dateTimeField, dateTimeField.getRangeDurationField(), divType, divisor);
    }

    @Override
    public long roundFloor(long millis) {
        // Multiplying by the divisor sets the remainder to 0 before taking the floor.
        return this.getField().roundFloor(this.getField().set(millis, this.get(millis)*this.divisor));
    }

    @Override
    public long roundCeiling(long millis) {
        return this.getField().roundCeiling(this.getField().set(millis, this.get(millis)*this.divisor));
    }

    @Override
    public long set(long millis, int value) {
        // Setting keeps the old remainder: with divisor 100 and wrapped value 1987 the remainder
        // is 87, so setting 20 gives 2087.
        FieldUtils.verifyValueBounds(this, value, this.minQuotient, this.maxQuotient);
        int oldRemainder = this.remainderOf(this.getField().get(millis));
        return this.getField().set(millis, value*this.divisor + oldRemainder);
    }

    // non-negative remainder, also for negative values
    public final int remainderOf(int value) {
        // With value -1 and divisor 10 this gives 9 + 0 = 9, matching -1 = -1*10 + 9.
        return value>=0?value % divisor:divisor-1 + (value+1)%divisor;
    }

    @Override
    public long add(long millis, int value) {
        // Adding one divided unit adds divisor units to the wrapped field; addDuration widens the
        // divisor to long before multiplying.
        return this.getField().add(millis, value*this.divisor);
    }

    @Override
    public long addDuration(long millis, long value) {
        return this.getField().addDuration(millis, value*(long)this.divisor);
    }

    @Override
    public int get(long millis) {
        int value = this.getField().get(millis);
        // floor division, so negative values round towards negative infinity
        return (value>=0)?value/divisor:(value+1)/divisor-1;

    }

    @Override
    public int getDifference(long minuendMillis, long subtrahendMillis) {
        // Unlike get, this integer division truncates toward zero: a wrapped difference of -150
        // with divisor 100 gives -1.
        return this.getField().getDifference(minuendMillis, subtrahendMillis)/this.divisor;
    }

    @Override
    public long getDifferenceAsLong(long minuendMillis, long subtrahendMillis) {
        return this.getField().getDifferenceAsLong(minuendMillis, subtrahendMillis)/this.divisor;
    }

    @Override
    public DurationField getDurationField() {
        return this.dividedDuration;
    }

    @Override
    public int getMaximumValue() {
        return this.maxQuotient;
    }

    @Override
    public int getMinimumValue() {
        return this.minQuotient;
    }

    @Override
    public DurationField getRangeDurationField() {
        // Falls back to the inherited getRangeDurationField when no field was passed in.
        return this.durationField != null?this.durationField:super.getRangeDurationField();
    }

    private final int divisor;
    private final DurationField dividedDuration;
    private final DurationField durationField;
    private final int minQuotient;
    private final int maxQuotient;
}
