/*
 * Models a rectangle in the plane by its four corners and tests two rectangles for intersection
 * with the separating axis theorem. The setters and the segment constructor place the corners,
 * then call updateAxes. updateAxes writes two edge axes into the same array and caches the
 * projection of corner 0 on each. projectionsOverlap relies on that cache, so updateAxes must run
 * again after any change to the corners. overlaps runs the test from both rectangles' sides, four
 * axes in all.
 */
package unnamed;

public class OrientedRect
{
	// four corners (0..7) followed by the two edge axes (8..11)
	public final float[] corners;
	/**
	 * Projection of corner 0 on the first axis. That axis is divided by its squared edge length,
	 * so corner 1 projects to extentX + 1 and the rectangle spans [extentX, extentX + 1] on it.
	 */
	public float extentX;
	public float extentY;

	public OrientedRect()
	{
		corners = new float[12];
	}
	
	// stores both edge axes and the projection of corner 0 onto each of them
	public final void updateAxes()
	{
		final float[] pts = corners;
		// Axis 0 is corner 1 minus corner 0 and axis 1 is corner 3 minus corner 0, so the corners
		// must run in order around the rectangle.
		VectorMath.subtract(pts, 8, 2, 0);
		VectorMath.subtract(pts, 10, 6, 0);
		VectorMath.normalize(pts, 8);
		extentX = VectorMath.dot(pts, 0, 8);
		VectorMath.normalize(pts, 10);
		extentY = VectorMath.dot(pts, 0, 10);
	}
	
	public boolean overlaps(OrientedRect other)
	{
		return projectionsOverlap(other) && other.projectionsOverlap(this);
	}

	// separating axis test along this rectangle's two axes
	public final boolean projectionsOverlap(OrientedRect other)
	{
		float[] pts = corners;
		for (int axis = 0; axis <= 2; axis += 2)
		{
			float x = pts[axis + 8];
			float y = pts[axis + 9];
			float[] otherPts = other.corners;
			float min = otherPts[0] * x + otherPts[1] * y;
			float max = min;
			for (int i = 2; i < 8; i += 2)
			{
				float dot = otherPts[i] * x + otherPts[i + 1] * y;
				if (dot < min)
					min = dot;
				else if (dot > max)
					max = dot;
			}
			if (axis == 0)
			{
				// The other rectangle's [min, max] must touch this one's unit span; a gap on
				// either axis proves there is no overlap.
				if (min > extentX + 1.0f || max < extentX)
					return false;
			}
			else if (min > extentY + 1.0f || max < extentY)
				return false;
		}
		return true;
	}

	/**
	 * With centre (0,0), dir (1,0), width 4 and height 2 the corners are (-2,1), (2,1), (2,-1),
	 * (-2,-1), axis 0 becomes (0.25,0) and extentX is -0.5, so the span on that axis is [-0.5,
	 * 0.5].
	 */
	public void setCenteredRotated(float cx, float cy, float dirX, float dirY, float width, float height, float offset)
	{
		float negY = -dirY;
		final float[] out = corners;
		float halfW = width / 2.0f;
		float halfH = height / 2.0f;
		if (offset != 0.0f)
		{
			cx += dirY * offset + dirX * offset;
			cy += offset * negY + dirX * offset;
		}
		float sx = dirX * halfW;
		float sy = dirY * halfW;
		float ax = negY * halfH;
		float ay = dirX * halfH;
		float px = sx - ax;
		out[0] = cx - px;
		float py = sy - ay;
		out[1] = cy - py;
		out[2] = cx + sx + ax;
		out[3] = cy + sy + ay;
		float qx = sx + ax;
		out[4] = px + cx;
		float qy = sy + ay;
		out[5] = py + cy;
		out[6] = cx - qx;
		out[7] = cy - qy;
		updateAxes();
	}

	/**
	 * The rectangle is centred on the start point, and the end point only sets the direction.
	 * width runs along the segment and length across it. A zero-length segment divides zero by
	 * zero, so the corners become NaN.
	 */
	public void setAlongSegment(float startX, float startY, float endX, float endY, float width, float length)
	{
		float dx = startX - endX;
		float dy = startY - endY;
		float segLen = (float)Math.sqrt(dx * dx + dy * dy);
		float ux = dx / segLen;
		float uy = dy / segLen;
		float halfW = width / 2.0f;
		float halfL = length / 2.0f;
		float ax = uy * halfL;
		float ay = -ux * halfL;
		float px = ux * halfW;
		float py = uy * halfW;
		float[] out = corners;
		float leftX = startX - px;
		out[0] = leftX - ax;
		float leftY = startY - py;
		out[1] = leftY - ay;
		float rightX = startX + px;
		out[2] = rightX - ax;
		float rightY = startY + py;
		out[3] = rightY - ay;
		out[4] = rightX + ax;
		out[5] = rightY + ay;
		out[6] = leftX + ax;
		out[7] = leftY + ay;
		updateAxes();
	}

	public OrientedRect(float startX, float startY, float endX, float endY, float width, float length)
	{
		corners = new float[12];
		float dx = startX - endX;
		float dy = startY - endY;
		float segLen = (float)Math.sqrt(dx * dx + dy * dy);
		float ux = dx / segLen;
		float uy = dy / segLen;
		float halfW = width / 2.0f;
		float halfL = length / 2.0f;
		float ax = uy * halfL;
		float ay = -ux * halfL;
		float px = ux * halfW;
		float py = uy * halfW;
		float[] out = corners;
		float leftX = startX - px;
		out[0] = leftX - ax;
		float leftY = startY - py;
		out[1] = leftY - ay;
		float rightX = startX + px;
		out[2] = rightX - ax;
		float rightY = startY + py;
		out[3] = rightY - ay;
		out[4] = rightX + ax;
		out[5] = rightY + ay;
		out[6] = leftX + ax;
		out[7] = leftY + ay;
		updateAxes();
	}
	
	public abstract static class VectorMath
	{
		public static float dot(float[] v, int a, int b)
		{
			return v[a] * v[b] + v[a + 1] * v[b + 1];
		}

		// divides by the squared length, so projections come out in edge-length units
		public static final void normalize(float[] v, int a)
		{
			float x = v[a];
			int i = a + 1;
			float y = v[i];
			float len = x * x + y * y;
			v[a] = x / len;
			v[i] = y / len;
		}

		public static final void subtract(float[] v, int out, int a, int b)
		{
			v[out] = v[a] - v[b];
			v[out + 1] = v[a + 1] - v[b + 1];
		}
	}
}
