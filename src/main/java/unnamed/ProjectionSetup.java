/*
 * Mutable holder of calibration state for a coordinate reference system: four points, several
 * matrices and a scale. invertMatrix derives the inverse of the 2×3 affine matrix.
 */
package unnamed;

import org.obrenix.proj4j.CoordinateReferenceSystem;

public class ProjectionSetup {
   public CoordinateReferenceSystem crs;
   public MutablePoint pointA;
   public MutablePoint pointB;
   public MutablePoint pointC;
   public MutablePoint pointD;
   public double[] row0;
   public double[] row1;
   public double[] origin;
   public double[][] matrix;
   public double[][] forwardMatrix;
   public double[][] backwardMatrix;
   public boolean valid;
   public float scale;
   public double[][] inverseMatrix;

   public ProjectionSetup() {
      this.pointA = new MutablePoint();
      this.pointB = new MutablePoint();
      this.pointC = new MutablePoint();
      this.pointD = new MutablePoint();
   }

   /**
    * a is minus the determinant of the 2×2 part. For matrix [[2,0,10],[0,4,20]], a is −8 and the
    * inverse is [[0.5,0,−5],[0,0.25,−5]]. A singular matrix gives infinite or NaN entries.
    */
   public void invertMatrix() {
      this.inverseMatrix = new double[2][3];
      double a = this.matrix[0][1] * this.matrix[1][0] - this.matrix[0][0] * this.matrix[1][1];
      this.inverseMatrix[0][0] = -this.matrix[1][1] / a;
      this.inverseMatrix[0][1] = this.matrix[0][1] / a;
      this.inverseMatrix[1][0] = this.matrix[1][0] / a;
      this.inverseMatrix[1][1] = -this.matrix[0][0] / a;
      this.inverseMatrix[0][2] = (this.matrix[1][1] * this.matrix[0][2] - this.matrix[0][1] * this.matrix[1][2]) / a;
      this.inverseMatrix[1][2] = -(this.matrix[1][0] * this.matrix[0][2] - this.matrix[0][0] * this.matrix[1][2]) / a;
   }
}
