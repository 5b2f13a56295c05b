/*
 * An immutable rotation by an angle about a pivot point, kept in both degrees and radians.
 * `transform` rotates by minus the angle. `transformDirected` with `grid2Geo` true, and
 * `inverseTransform`, rotate by plus the angle. Null, or any transform of exactly 0 degrees,
 * counts as identity. For identity, points pass through unchanged, all such transforms are equal,
 * and the hash is 0.
 */
package unnamed;

import java.io.Serializable;

public class RotationTransform implements Serializable {
	 	public static final RotationTransform IDENTITY = new RotationTransform(
	            0.0F, 0.0F, 0.0F);
	 	
		public final double radians;
	    public final float degrees, pivotX, pivotY;
	    public RotationTransform(float rotationDegrees, float pivotX, float pivotY) {
	    	this.degrees = rotationDegrees ;
	        this.radians = Math.toRadians(rotationDegrees);
	        this.pivotX = pivotX;
	        this.pivotY = pivotY;
	    }
	
	    public static boolean isIdentity(RotationTransform that) {
	        // Null counts as identity, so callers need no null check. Degrees are compared
	        // exactly, so 0.001 still rotates.
	        return (IDENTITY == that) || (that == null) || (that.degrees == 0.f);
	    }
	    
	    public final Point2D transform(final double x, final double y) {
	        return transformDirected(x, y, false);
	    }
	
	    public final Point2D transformDirected(final double x, final double y, boolean grid2Geo) {
	
	        if (grid2Geo)
	            return rotatePoint(radians, x, y);
	
	        return rotatePoint(-radians, x, y);
	    }
		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			 if (this == obj) return true;
	
	        if (!(obj instanceof RotationTransform)) return false;
	
	        final RotationTransform that = (RotationTransform) obj;
	        
	        // Two identity transforms are equal whatever their pivots, so (0,5,5) equals
	        // `IDENTITY`. This keeps `equals` consistent with `hashCode` returning 0 for both.
	        if (isIdentity(this)) return isIdentity(that);
	        if (isIdentity(that)) return isIdentity(this);
	
	        // Bit patterns are compared, so NaN equals NaN while 0.0 and -0.0 differ.
	        if (Float.floatToIntBits(this.pivotX) != Float.floatToIntBits(that.pivotX)) return false;
	        if (Float.floatToIntBits(this.pivotY) != Float.floatToIntBits(that.pivotY)) return false;
	
	        return Double.doubleToLongBits(radians) == Double.doubleToLongBits(that.radians);
		}
	    
	    /**
	     * Uses the opposite direction to transform().
	     */
	    public final Point2D inverseTransform(Point2D point) {
	        return applyTransform(point, true);
	    }
	
		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		 @Override
		    public int hashCode() {
		        if (isIdentity(this)) return 0;
		        long px = Float.floatToIntBits(pivotX);
		        long py = Float.floatToIntBits(pivotY);
		        long rad = Double.doubleToLongBits(radians);
		        // Mixes the pivot bits and the radians bits with the usual 31 multiplier. Only
		        // non-identity transforms reach this point.
		        int result = 31 + (int) (px ^ (px >>> 32));
		        result = 31 * result + (int) (py ^ (py >>> 32));
		        result = 31 * result + (int) (rad ^ (rad >>> 32));
		        return result;
		    }
		 public final Point2D applyTransform(Point2D p, boolean gridToGeo) {
		        if (RotationTransform.isIdentity(this)) return p;
	
		        return this.transformDirected(p.x, p.y, gridToGeo);
		    }
	
		    /**
		     * The identity test looks at this transform's own degrees, not at the `radians`
		     * argument.
		     */
		    public final Point2D rotatePoint(double radians, double x, double y) {
		        if (isIdentity(this))
		            return new Point2D(x, y);
	
		        double cos = Math.cos(radians);
		        double sin = Math.sin(radians);
		        double xm = pivotX;
		        double ym = pivotY;
		        // The point is shifted to the pivot, rotated, then shifted back. For example, with
		        // pivot (0,0) at 90 degrees and `grid2Geo` true, (1,0) maps to about (0,1).
		        return new Point2D(xm +((x - xm) * cos - (y - ym) * sin),
		                ym + ((x - xm) * sin + (y - ym) * cos));
		    }
		
	    @Override
	    public String toString() {
	        return "degrees=" + degrees
	                + ", px=" + pivotX
	                + ", py=" + pivotY
	                + ", radians=" + radians;
	    }
		
}
