/*
 * Projection between latitude/longitude and integer pixel positions in a square Mercator world of
 * tileSize·2^zoom pixels centred on zero. origin holds degree offsets added to latitude
 * (origin[0]) and longitude (origin[1]). The forward latitude step uses the ellipsoidal Mercator
 * y. The inverse iterates that formula and falls back to the spherical one when the iteration does
 * not settle.
 */
package unnamed;

public class MercatorTileGrid extends Projection {
    private static final double TWO_PI;
    public final int offsetX;
    public final int offsetY;
    public final int worldSize;
    public final double scaleFactor;
    public final double[] origin;

    @Override
    public double[] latLonToTile(double lat, double lon, double[] outXY) {
        // Both offsets are -worldSize/2. For tileSize 256 at zoom 2 (worldSize 1024), lon 0 gives
        // x = 512 − 512 = 0, and lat 0 gives y = −512 + 1024 − 511 = 1.
        outXY[1] = (double)(this.offsetX + this.worldSize - this.latToTileY(lat));
        outXY[0] = (double)(this.lonToTileX(lon) + this.offsetY);
        return outXY;
    }

    @Override
    public boolean isWrapping() {
        return true;
    }

    public int lonToTileX(double lon) {
        // The column is capped at worldSize − 1, so longitude 180 maps to 1023 instead of 1024.
        return Math.min((int)((lon + this.origin[1] + 180.0D) * (double)this.worldSize / 360.0D), this.worldSize - 1);
    }

    public final double mercatorY(double latRad, double sinLatRad) {
        double es = 0.081819191D;
        double eSinLat = es * sinLatRad;
        // The exponent is half the factor applied to sinLatRad.
        return Math.tan((1.5707963267948966D - latRad) * 0.5D) / Math.pow((1.0D - eSinLat) / (1.0D + eSinLat), 0.0409095955D);
    }

    public MercatorTileGrid(int zoomLevel, int tileSize, double[] origin) {
        super(DatumRegistry.defaultDatum);
        this.worldSize = tileSize * (1 << zoomLevel);
        this.offsetX = -this.worldSize / 2;
        this.offsetY = -this.worldSize / 2;
        this.scaleFactor = (double)this.worldSize / TWO_PI;
        this.origin = origin;
    }

    public double tileXToLon(int tileX) {
        return AngleWrap.normalize((double)tileX * 360.0D / (double)this.worldSize - 180.0D - this.origin[1]);
    }

    @Override
    public double[] tileToLatLon(double dx, double dy, double[] outLatLon) {
        outLatLon[0] = this.tileYToLat((int)((double)(this.worldSize + this.offsetX) - dy));
        outLatLon[1] = this.tileXToLon((int)(dx - (double)this.offsetY));
        return outLatLon;
    }

    public int latToTileY(double lat) {
        // Clamping keeps mercatorY positive, so the log below stays finite. At lat 0, mercY is 1,
        // y is 0 and the result is 0 + 512 − 1 = 511.
        lat = Math.max(-85.05112877980659D, Math.min(85.05112877980659D, lat + this.origin[0]));
        double latRad = Math.toRadians(lat);
        double sinLat = Math.sin(latRad);
        double mercY = this.mercatorY(latRad, sinLat);
        int y = (int)((double)this.worldSize * -Math.log(mercY) / TWO_PI) * -1;
        return Math.min(y - this.offsetX - (y <= 0 ? 1 : -1), this.worldSize - 1);
    }

    // Iterates the inverse ellipsoidal Mercator; throws if 15 steps do not converge.
    public final double latitudeFromMercator(double mercatorY) throws Exception {
        double lat = 1.5707963267948966D - 2.0D * Math.atan(mercatorY);
        int iterations = 0;

        while(iterations < 15) {
            double eSinLat = 0.081819191D * Math.sin(lat);
            double pow = Math.pow((1.0D - eSinLat) / (1.0D + eSinLat), 0.0409095955D);
            double deltaLat = 1.5707963267948966D - 2.0D * Math.atan(mercatorY * pow) - lat;
            lat += deltaLat;

            // A step of at most 1e-10 radians counts as converged.
            if(Math.abs(deltaLat) <= 1.0E-10D) {
                return lat;
            }
            iterations++;
        }

        throw new Exception();
    }

    public double tileYToLatApprox(int tileY) {
        double lat = 1.5707963267948966D - 2.0D * Math.atan(Math.exp(-(double)(tileY + this.offsetX) / this.scaleFactor));
        lat = -Math.toDegrees(lat) - this.origin[0];
        return lat;
    }

    public double tileYToLat(int tileY) {
        double mercY = Math.exp(-(this.offsetX + tileY) / this.scaleFactor);

        double lat;
        try {
            lat = this.latitudeFromMercator(mercY);
        } catch (Exception e) {
            // On failure the spherical formula is used, with the same sign flip and origin
            // subtraction.
            return this.tileYToLatApprox(tileY);
        }

        lat = Math.toDegrees(lat) * -1.0D - this.origin[0];
        return lat;
    }

    static {
        TWO_PI = 6.283185307179586D;
    }
}
