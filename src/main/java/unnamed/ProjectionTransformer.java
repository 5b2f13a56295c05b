/*
 * Builds a control-point projection from the source and destination points and, when there are at
 * most four points and none sits at (0,0), rebuilds it from the four corners of the image rounded
 * up to the grid. The accessor methods then either pass coordinates through unchanged or route
 * them through that projection's transformPixel and transform.
 */
package unnamed;

public class ProjectionTransformer implements CoefficientProvider {
    public Projection projection;

    public ProjectionTransformer(int imageWidth, int imageHeight, int gridPoints, double[][] srcPoints, double[][] destPoints) {
        this.projection = new ControlPointProjection(DatumRegistry.defaultDatum, srcPoints, destPoints);
        // Point sets larger than four keep the original projection unchanged.
        if (srcPoints[0].length > 4) return;

        // Si algun punto es (0,0) se mantiene la proyeccion original
        for (int i = 0; i < srcPoints[0].length; i++)
            if (srcPoints[0][i] == 0 && srcPoints[1][i] == 0) return;

        // Recalcula la proyeccion con las cuatro esquinas de la imagen ajustada a la rejilla
        int horizontalPoints = imageWidth % gridPoints == 0 ? imageWidth / gridPoints : imageWidth / gridPoints + 1;
        int verticalPoints = imageHeight % gridPoints == 0 ? imageHeight / gridPoints : imageHeight / gridPoints + 1;
        horizontalPoints *= gridPoints;
        verticalPoints *= gridPoints;
        double[][] newSrcs = new double[2][4];
        double[][] newDests = new double[2][4];

        double[] corner = new double[2];
        // Each corner is projected through the first projection, and its two outputs are stored
        // swapped: index 1 goes to row 0 and index 0 to row 1.
        projection.project(0, 0, corner);
        newSrcs[0][0] = 0;
        newDests[0][0] = corner[1];
        newSrcs[1][0] = 0;
        newDests[1][0] = corner[0];

        projection.project(horizontalPoints, 0, corner);
        newSrcs[0][1] = horizontalPoints;
        newDests[0][1] = corner[1];
        newSrcs[1][1] = 0;
        newDests[1][1] = corner[0];

        projection.project(horizontalPoints, verticalPoints, corner);
        newSrcs[0][2] = horizontalPoints;
        newDests[0][2] = corner[1];
        newSrcs[1][2] = verticalPoints;
        newDests[1][2] = corner[0];

        projection.project(0, verticalPoints, corner);
        newSrcs[0][3] = 0;
        newDests[0][3] = corner[1];
        newSrcs[1][3] = verticalPoints;
        newDests[1][3] = corner[0];

        projection = new ControlPointProjection(DatumRegistry.defaultDatum, newSrcs, newDests);
    }


    @Override
    public boolean isReady() {
        return false;
    }
    @Override
    public Projection getSource() {
        return projection;
    }

    @Override
    public double[] getTermDoubles(int x, int y, double[] dst) {
        dst[0] = x;
        dst[1] = y;
        return dst;
    }
    @Override
    public double[] getDoubleArray(int x, int y, double[] dst) {
        projection.transformPixel(x, y, dst);
        return dst;
    }

    @Override
    public int[] getIntArray(double x, double y, int[] dst) {
        dst[0] = (int) x;
        dst[1] = (int) y;
        return dst;
    }

    @Override
    public int[] getTransformedInts(double x, double y, int[] dst) {
        // Uses a fresh two-element buffer on each call and truncates the projected values into
        // dst.
        double[] coords = new double[2];
        projection.transform(x, y, coords);
        dst[0] = (int) coords[0];
        dst[1] = (int) coords[1];
        return dst;
    }

    @Override
    public double[] getTransformedDoubles(double x, double y, double[] dst) {
        projection.transform(x, y, dst);
        return dst;
    }

}
