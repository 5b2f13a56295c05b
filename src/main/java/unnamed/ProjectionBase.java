/*
 * Converts between screen pixel offsets and geographic coordinates by pairing a projection with an
 * affine step. The step translates by a projected origin, stretches the second axis by an aspect
 * ratio, rotates, then scales each axis. calibrate derives every parameter from three corner
 * points and must run before any conversion, since origin stays null until then. The
 * pixel-to-coordinate methods undo the same steps in reverse order. getTermDoubles and getIntArray
 * work on values that are already projected, while getDoubleArray and getTransformedInts also call
 * the projection.
 */
package unnamed;

public abstract class ProjectionBase implements CoefficientProvider {
    public Projection projection;
    public double sinAngle;
    public double cosAngle;
    public double scaleX;
    public double scaleY;
    public double[] origin;
    public double aspectRatio = 1d;



    @Override
    public double[] getDoubleArray(int x, int y, double[] tg) {
        // The scale is undone with y negated, since pixel y grows downward, then the rotation is
        // reversed, the aspect stretch divided out and the origin added; unproject turns that
        // projected point into the result in tg.
        double a0, a1;
        a0 = x / this.scaleX;
        a1 = -y / this.scaleY;
        double b1 = (a0*this.sinAngle+a1*this.cosAngle)/this.aspectRatio+this.origin[1];
        double b0 = a0*this.cosAngle-a1*this.sinAngle+this.origin[0];
        projection.unproject(b0, b1, tg);
        return tg;
    }

    @Override
    public int[] getIntArray(double l, double ll, int[] tg) {
        double a0, a1, b0, b1;
        a0 = l-this.origin[0];
        a1 = (ll-this.origin[1])*this.aspectRatio;
        b0 = a0*this.cosAngle+a1*this.sinAngle;
        b1 = -a0*this.sinAngle+a1*this.cosAngle;
        // The int casts truncate toward zero, so -0.7 becomes 0, not -1.
        tg[0] = (int)(b0*this.scaleX);
        tg[1] = (int) -(b1*this.scaleY);
        return tg;
    }



    /**
     * The top-left corner's projection becomes the origin, and the other two corners are kept as
     * offsets from it that fix the angle, aspect and scales.
     */
    public void calibrate(double w, double h , double[] tl, double[] tr, double[] bl) {
        //origin
        this.origin = this.projection.project(tl[0], tl[1], new double[2]);
        //extremo superior derecho
        double[] p1 = this.projection.project(tr[0], tr[1], new double[2]);
        p1[0] -= this.origin[0];
        p1[1] -= this.origin[1];
        //extremo inferior izquierdo
        double[] p2 = this.projection.project(bl[0], bl[1], new double[2]);
        p2[0] -= this.origin[0];
        p2[1] -= this.origin[1];

        // The ratio is only updated when no offset component is zero; with tr offset (100,0) and
        // bl offset (0,-50) it keeps its prior value, 1 by default.
        if (p1[0]*p2[0]*p1[1]*p2[1]!=0) this.aspectRatio = Math.sqrt(Math.abs(p1[0]*p2[0]/(p1[1]*p2[1])));
        double l = Math.sqrt(p1[0]*p1[0]+p1[1]*p1[1]*this.aspectRatio*this.aspectRatio);
        this.sinAngle = this.aspectRatio * p1[1]/l;
        this.cosAngle = p1[0]/l;
        // The divisor reduces to l, so scaleX is w/l; in the example above sin is 0, cos 1, scaleX
        // w/100 and scaleY h/50, which sends tr to pixel (w,0) and bl to (0,h).
        this.scaleX = w/(p1[0]*this.cosAngle+p1[1]*this.aspectRatio*this.sinAngle);
        this.scaleY = - h/(-p2[0]*this.sinAngle+this.aspectRatio*p2[1]*this.cosAngle);

    }

    @Override
    public double[] getTransformedDoubles(double a0, double a1, double[] tg) {
        this.projection.project(a0, a1, tg);
        return tg;
    }


    @Override
    public double[] getTermDoubles(int x, int y, double[] tg) {
        double a0, a1;
        a0 = x/this.scaleX;
        a1 = -y/this.scaleY;
        double b1 = (a0*this.sinAngle+a1*this.cosAngle)/this.aspectRatio+this.origin[1];
        double b0 = a0*this.cosAngle-a1*this.sinAngle+this.origin[0];
        tg[0] = b0;
        tg[1] = b1;
        return tg;
    }

    @Override
    public boolean isReady() {
        return projection.isReady();
    }

    @Override
    public int[] getTransformedInts(double a0, double a1, int[] tg) {

        double b0, b1;
        // A fresh buffer holds the projected point, so tg only ever receives the final pixel
        // values.
        double[] aa = new double[2];
        this.projection.project(a0, a1, aa);
        b0 = aa[0]-this.origin[0];
        b1 = (aa[1]-this.origin[1])*this.aspectRatio;
        aa[0] = b0*this.cosAngle+b1*this.sinAngle;
        aa[1] = -b0*this.sinAngle+b1*this.cosAngle;
        tg[0] = (int)(aa[0]*this.scaleX);
        tg[1] = (int)(-aa[1]*this.scaleY);
        return tg;
    }

    @Override
    public Projection getSource() {
        return projection;
    }
}
