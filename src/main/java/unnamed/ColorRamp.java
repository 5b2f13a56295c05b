/*
 * Base for color ramps that map a value range onto 0 to 255 with an opacity. The constructor
 * copies min and max from Options, clamps opacity, and derives scale and offset from them.
 * Subclasses supply quantize, and its output on one fixed probe input also takes part in equality
 * and hashing.
 */
package unnamed;

public abstract class ColorRamp extends ColorMapBase {
    public final double max;
    public final double min;
    public final double offset;
    public final double opacity;
    public final double scale;

    public ColorRamp() {
        this(new ColorRamp.Options());
    }

    public ColorRamp(ColorRamp.Options options) {
        super(options.getSourceType(), options.getTargetType(), options.isEnabled());
        this.max = options.getMax();
        this.min = options.getMin();
        // Opacity goes through MathUtils.clamp with bounds 0 and 1 before offset is derived from
        // it.
        this.opacity = MathUtils.clamp((double)0.0F, (double)1.0F, options.getOpacity());
        // Scale spreads the range over 255 steps, so the default min 0 and max 80 give 255 / 80 =
        // 3.1875.
        this.scale = (double)255.0F / (this.max - this.min);
        // With the default opacity 0.5, the offset is -0.25.
        this.offset = -this.opacity / (double)2.0F;
    }

    public static class Options {
        /**
         * The volatile defaults are a range of 0 to 80 and opacity 0.5, and the constructor takes
         * source and target types from ColorMapBase's defaults and enables the ramp.
         */
        public volatile double max = (double)80.0F;
        public volatile double min = (double)0.0F;
        public volatile double opacity = 0.5;
        public volatile int sourceType;
        public volatile int targetType;
        public volatile boolean enabled;

        public Options() {
            this.sourceType = ColorMapBase.defaultSourceType;
            this.targetType = ColorMapBase.defaultTargetType;
            this.enabled = true;
        }

        public double getOpacity() {
            return this.opacity;
        }

        public int getTargetType() {
            return this.targetType;
        }

        public double getMax() {
            return this.max;
        }

        public double getMin() {
            return this.min;
        }

        public int getSourceType() {
            return this.sourceType;
        }

        public boolean isEnabled() {
            return this.enabled;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && this.getClass() == obj.getClass()) {
            ColorRamp colorRamp = (ColorRamp)obj;
            // Two ramps of the same class are equal only if quantize gives the same byte for the
            // probe input (5, 4, 3, 2, 1) and min, max and opacity match exactly; scale and offset
            // follow from those values.
            if (this.quantize((double)5.0F, 4.0, 3.0F, 2.0F, (double)1.0F) != colorRamp.quantize((double)5.0F, 4.0, 3.0F, 2.0F, (double)1.0F)) {
                return false;
            } else if (Double.compare(colorRamp.min, this.min) != 0) {
                return false;
            } else if (Double.compare(colorRamp.max, this.max) != 0) {
                return false;
            } else {
                return Double.compare(colorRamp.opacity, this.opacity) == 0;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same four inputs that equals compares, so equal ramps get equal hashes.
        int result = Double.hashCode(this.min);
        result = 31 * result + Double.hashCode(this.max);
        result = 31 * result + Double.hashCode(this.opacity);
        result = 31 * result + Byte.hashCode(this.quantize((double)5.0F, 4.0, 3.0F, 2.0F, (double)1.0F));
        return result;
    }

    public abstract byte quantize(double p0, double p1, double p2, double p3, double p4);
}
