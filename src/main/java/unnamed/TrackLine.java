/*
 * Animates a point from a start position along the direction of a delta vector and clamps it to a
 * bounding box. init derives the unit direction, a duration that grows with the fifth root of the
 * delta's length, the travel distance and the end point. update is then called with the elapsed
 * fraction. It eases the position with a sixth-power curve and computes a decay value that fades
 * to zero.
 */
package unnamed;

public class TrackLine {

    public int startX, startY, endX, endY, minX, minY, maxX, maxY, duration, currentX, currentY,distance;
    public double unitY, unitX, decay;

    /**
     * Example: a delta of length 100 gives 50 × 100^0.2 ≈ 50 × 2.512 ≈ 126.
     */
    private static int computeDuration(double distance) {
        return (int) Math.round(50 * Math.pow(Math.abs(distance), 0.2d));
    }

    public final double computeDecay(float animatedValue) {
        float progress = animatedValue;
        int mF = this.distance * 6000;
        if (this.duration == 0) {
            return 0.0d;
        }
        // Starts at distance × 6000 / duration when progress is 0 and falls to 0 at progress 1
        // along a fifth-power curve; a zero duration returns 0 so nothing is divided by zero.
        return (((double) mF) * Math.pow(1.0f - progress, 5.0d)) / ((double) this.duration);
    }

    public final int computeX(float f) {
        int px = (int) Math.round(((double) this.startX) + (((double) (this.distance * f)) * this.unitX));
        // Clamping applies only when the start already lies inside the limit on the side it moves
        // toward, so a point that starts beyond maxX is not pulled back to it.
        if (this.unitX > 0.0d && this.startX <= this.maxX) {
            return Math.min(px, this.maxX);
        }
        if (this.unitX < 0.0d && this.startX >= this.minX) {
            return Math.max(px, this.minX);
        }
        return px;
    }

    public final int computeY(float f) {
        int py = (int) Math.round(((double) this.startY) + (((double) (((float) this.distance) * f)) * this.unitY));
        if (this.unitY > 0.0d && this.startY <= this.maxY) {
            return Math.min(py, this.maxY);
        }
        if (this.unitY < 0.0d && this.startY >= this.minY) {
            return Math.max(py, this.minY);
        }
        return py;
    }

    public void update(float f) {
        // Fractions above 1 are capped, so times past the duration hold the end position.
        float mF = Math.min(f, 1.0f);
        // Ease-out: at f = 0.5 the position has already covered 1 − 0.5^6 ≈ 0.984 of the travel.
        float mF2 = 1.0f - ((float) Math.pow(1.0f - mF, 6.0));
        this.currentX = computeX(mF2);
        this.currentY = computeY(mF2);
        this.decay = computeDecay(mF);
    }

    public void init(int startX, int startY, int deltaX, int deltaY, int minX, int maxX, int minY, int maxY) {
        this.startX = startX;
        this.startY = startY;
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;

        double distance = Math.hypot(deltaX, deltaY);
        this.unitY = distance == 0.0d ? 0.0d : ((double) deltaY) / distance;
        this.unitX = distance == 0.0d ? 0.0d : ((double) deltaX) / distance;
        long durationInMilliseconds = Math.round(computeDuration(distance));
        this.duration = (int) durationInMilliseconds;
        // With length 100 and duration 126: 100 × 126 / 6000 = 2.1, which rounds to 2.
        this.distance = (int) Math.round((distance * durationInMilliseconds) / 6.0 / 1000.0);
        this.endX = computeX(1.0f);
        this.endY = computeY(1.0f);
    }

    public int getCurrentX() {
        return this.currentX;
    }

    public int getCurrentY() {
        return this.currentY;
    }

    public int getDuration() {
        return this.duration;
    }

}
