/*
 * Computes the geographic frame and the pixel origin of a tileSize box placed around a point at a
 * zoom level, in the pixel space of AngleUtils. For the frame, it builds the box in pixels, clamps
 * it to the world, rotates its corners when a rotation is set, and converts the sides back to
 * longitude and latitude. The TileKey overloads only unpack geometry and zoom.
 */
package unnamed;

public abstract class TileGeometry {
   public static Frame getTileBounds(Geometry2 geom, byte zoomLevel, RotationTransform rotation, int zoomDelta, TileSize tileSize, float pivotX, float pivotY) {
      // tileDim is the world size in pixels for the zoom and delta, and the point's pixel position
      // is taken in that space.
      long tileDim = AngleUtils.zoomScale(zoomLevel, zoomDelta);
      double tileX = AngleUtils.pixelX(geom.x, tileDim);
      double tileY = AngleUtils.pixelY(geom.y, tileDim);
      int tileW = tileSize.width;
      int tileH = tileSize.height;
      double halfW = tileW * 0.5F;
      double offsetX = tileW * (pivotX - 0.5F);
      double halfH = tileH * 0.5F;
      // The pivot sets where the point sits in the box. With pivot 0.5 a 256-wide box spans x −
      // 128 to x + 128. With pivot 0 the offset is −128 and the box spans x to x + 256.
      double offsetY = tileH * (pivotY - 0.5F);
      double top = tileY - halfH - offsetY;
      double right = halfW + tileX - offsetX;
      double bottom = halfH + tileY - offsetY;
      double left = tileX - halfW - offsetX;
      // Clamping keeps the unrotated sides within 0..tileDim.
      double leftClamped = java.lang.Math.max(0.0D, left);
      double topClamped = java.lang.Math.max(0.0D, top);
      double rightClamped = java.lang.Math.min(tileDim, right);
      double bottomClamped = java.lang.Math.min(tileDim, bottom);
      double resultRight;
      double resultBottom;
      double resultLeft;
      double resultTop;
      if(!RotationTransform.isIdentity(rotation)) {
         // The rotation turns about the point itself. The four rotated corners are bounded by a
         // DoubleRect, and each side is clamped to 0..tileDim.
         RotationTransform rotatedTransform = new RotationTransform(rotation.degrees, (float)tileX, (float)tileY);
         Point2D brPoint = rotatedTransform.transform(right, bottom);
         Point2D tlPoint = rotatedTransform.transform(left, top);
         Point2D blPoint = rotatedTransform.transform(left, bottom);
         Point2D trPoint = rotatedTransform.transform(right, top);
         DoubleRect rect = new DoubleRect(blPoint, tlPoint, brPoint, trPoint);
         resultLeft = java.lang.Math.max(0.0D, java.lang.Math.min(tileDim, rect.bottom));
         resultTop = java.lang.Math.max(0.0D, java.lang.Math.min(tileDim, rect.left));
         resultRight = java.lang.Math.max(0.0D, java.lang.Math.min(tileDim, rect.top));
         resultBottom = java.lang.Math.max(0.0D, java.lang.Math.min(tileDim, rect.right));
      } else {
         resultLeft = bottomClamped;
         resultTop = leftClamped;
         resultRight = topClamped;
         resultBottom = rightClamped;
      }

      double resultLeftLon = AngleUtils.pixelToLon(resultLeft, tileDim);
      double resultTopLat = AngleUtils.pixelToLat(resultTop, tileDim);
      double resultRightLon = AngleUtils.pixelToLon(resultRight, tileDim);
      double resultBottomLat = AngleUtils.pixelToLat(resultBottom, tileDim);
      return new Frame(resultLeftLon, resultTopLat, resultRightLon, resultBottomLat);
   }

   public static Frame getTileBounds(TileKey tile, RotationTransform rotation, int zoomDelta, TileSize tileSize, float pivotX, float pivotY) {
      return getTileBounds(tile.geometry, tile.zoom, rotation, zoomDelta, tileSize, pivotX, pivotY);
   }

   public static Point2D getTileOrigin(Geometry2 geom, byte zoomLevel, TileSize tileSize, int zoomDelta) {
      // Halves use integer division, so a width of 255 gives 127.
      int halfW = tileSize.width / 2;
      int halfH = tileSize.height / 2;
      long tileDim = AngleUtils.zoomScale(zoomLevel, zoomDelta);
      double tileX = java.lang.Math.round(AngleUtils.pixelX(geom.x, tileDim));
      double tileY = java.lang.Math.round(AngleUtils.pixelY(geom.y, tileDim));
      // Rounding before the subtraction gives whole-pixel origins.
      return new Point2D((long)tileX - halfW, (long)tileY - halfH);
   }

   public static Point2D getTileOrigin(TileKey tile, TileSize tileSize, int zoomDelta) {
      return getTileOrigin(tile.geometry, tile.zoom, tileSize, zoomDelta);
   }
}
