/*
 * Converts between WGS84 latitude/longitude in degrees and CH-1903 easting/northing using fixed
 * polynomial approximations. The static helpers can be called on their own, and the checked
 * variants first reject points outside a fixed box. project and unproject combine the polynomials
 * with datum conversion through SWISS_CRS. All conversions write their results into the caller's
 * dst array and return it.
 */
package unnamed;

/** Converting the WGS84 coordinates of position into
 * Swiss projection values CH1903. */

public class SwissProjection extends Projection
{
  /**
   * Looked up once when the class loads and shared by every instance; project and unproject both
   * route through it.
   */
  public static final CoordinateSystem SWISS_CRS =
    DatumRegistry.findDatum("CH-1903", "Swiss");

  /** Create a new instance. */
  public SwissProjection() { super(SWISS_CRS); }

  @Override
  public boolean isSpherical() {
    return false;
  }

  /**
   * Shifts the input by the origin (600000, 200000), scales it by one million, then evaluates a
   * polynomial whose result is in units of 10000 seconds; multiplying by 100/36 turns that into
   * degrees. At the origin, only the constant remains: 16.9023892*100/36, about 46.9511.
   */
  public static double chToLatitude(double x_east, double y_north) {
    x_east -= 600000;
    x_east /= 1000000;
    y_north -= 200000;
    y_north /= 1000000;
    double lat_sz
      = 16.9023892 + 3.238272 * y_north - 0.270978 * Math.pow(x_east, 2)
      - 0.002528 * Math.pow(y_north, 2) - 0.0447 * Math.pow(x_east, 2) * y_north
      - 0.0140 * Math.pow(y_north, 3);
    double lat = lat_sz * 100/36;
    return lat;
  }

  /**
   * Uses the same shifted and scaled inputs as chToLatitude; at the origin only the constant
   * remains, giving 2.6779094*100/36, about 7.4386 degrees.
   */
  public static double chToLongitude(double x_east, double y_north) {
    x_east -= 600000;
    x_east /= 1000000;
    y_north -= 200000;
    y_north /= 1000000;
    double lon_sz
      = 2.6779094 + 4.728982 * x_east + 0.791484 * x_east * y_north + 0.1306 * x_east * Math.pow(y_north, 2) - 0.0436 * Math.pow(x_east, 3);
    double lon = lon_sz * 100/36;
    return lon;
  }

  /**
   * Splits decimal degrees into whole degrees, minutes and seconds, then packs them as degrees +
   * minutes/100 + seconds/10000; 46.5 becomes 46.30.
   */
  public static double dmsToDecimal(double swiss_lat) {
    double decimal_lat = (int) Math.floor(swiss_lat);
    double d_frac_lat = (swiss_lat-decimal_lat)*60;
    double d_frac_lat_min = (int) Math.floor(d_frac_lat);
    decimal_lat=decimal_lat+d_frac_lat_min/100+(d_frac_lat-d_frac_lat_min)*60/10000;
    return decimal_lat;
  }

  public static double[] chToWgs(double x_east, double y_north, double [] dst) {
    dst[0] = chToLatitude(x_east, y_north);
    dst[1] = chToLongitude(x_east, y_north);
    return dst;
  }

  /**
   * Reverses that packing into total seconds: 46.30 yields 46*3600 + 30*60 = 167400.
   */
  public static double decimalToSeconds(double lat) {
    double lat_min = Math.floor(lat);
    double lat_dec = (lat-lat_min)*100;
    double lat_sec = Math.floor(lat_dec);
    lat_dec=(lat_dec-lat_sec)*100;
    lat_sec=lat_sec*60+lat_dec;
    lat_sec=lat_min*3600 + lat_sec;
    return lat_sec;
  }

  /**
   * Writes the easting to dst[0] and the northing to dst[1]; the inputs arrive as copied doubles,
   * so dst may already hold them.
   */
  public static double[]  wgsToCh(double wgs_lat, double wgs_lon, double [] dst) {
    dst[0] = eastingFromWgs(wgs_lat, wgs_lon);
    dst[1] = northingFromWgs(wgs_lat, wgs_lon);
    return dst;
  }

  public static double northingFromWgs(double wgs_lat, double wgs_lon) {
    wgs_lat = dmsToDecimal(wgs_lat);
    wgs_lon = dmsToDecimal(wgs_lon);
    wgs_lat = decimalToSeconds(wgs_lat);
    wgs_lon = decimalToSeconds(wgs_lon);
    // Takes the offset in seconds from a fixed reference point and scales it by 10000 before the
    // polynomial.
    double x = (wgs_lat-169028.66);
    x=x/10000;
    double y = (wgs_lon-26782.5);
    y=y/10000;
    double y_north = 200147.07 +308807.95* x + 3745.25*Math.pow(y,  2)
      + 76.63*Math.pow(x, 2) - 194.56*Math.pow(y, 2)*x
      + 119.79*Math.pow(x, 3);
    return y_north;
  }

  public static double eastingFromWgs(double wgs_lat, double wgs_lon) {
    wgs_lat = dmsToDecimal(wgs_lat);
    wgs_lon = dmsToDecimal(wgs_lon);
    wgs_lat = decimalToSeconds(wgs_lat);
    wgs_lon = decimalToSeconds(wgs_lon);
    double x = (wgs_lat-169028.66);
    x=x/10000.0;
    double y = (wgs_lon-26782.5);
    y=y/10000.0;
    double x_east = 600072.37 +211455.93*y - 10938.51*y*x - 0.36*y*Math.pow(x, 2)
      - 44.54*Math.pow(y, 3);
    return x_east;
  }

  /** The rectangular area in CH-1903 coordinates. */
  final public static double CH_X_MIN = 450000, CH_X_MAX = 880000;

  /** The rectangular area in CH-1903 coordinates. */
  final public static double CH_Y_MIN = 50000, CH_Y_MAX = 330000;

  /** Get WGS84 coordinates of position "(x_east,y_north)" in
   ** CH-1903 coordinates. */
  public static double[] chToWgsChecked(double x_east, double y_north, double [] dst) {
    // The bounds are inclusive, so a value exactly on an edge passes.
    if (x_east<CH_X_MIN || x_east>CH_X_MAX || y_north<CH_Y_MIN || y_north>CH_Y_MAX) {
      throw new RuntimeException("out of range!");
    }
    return chToWgs(x_east, y_north, dst);
  }

  /** The rectangular area in WGS84 coordinates. */
  final public static double WGS_LAT_MIN = 45.20, WGS_LAT_MAX = 48.20;

  /** The rectangular area in WGS84 coordinates. */
  final public static double WGS_LON_MIN = 5.50, WGS_LON_MAX = 11.0;

  /** Get CH-1903 coordinates of position "(wgs_latitude,
   ** wgs_longitude)" in WGS84 coordinates. */
  public static double[] wgsToChChecked(double wgs_lat, double wgs_lon, double [] dst) {
    if (wgs_lat<WGS_LAT_MIN  || wgs_lat>WGS_LAT_MAX
	|| wgs_lon<WGS_LON_MIN || wgs_lon>WGS_LON_MAX)
      {
	throw new RuntimeException("out of range!");
      }
    return wgsToCh(wgs_lat, wgs_lon, dst);
  }

  @Override
  public double[] project(double wgs_lat, double wgs_lon, double [] dst) {
    // dst first receives the datum-converted latitude and longitude, which wgsToCh then reads and
    // overwrites with easting and northing.
    SWISS_CRS.toDatumFrame(wgs_lat,wgs_lon,dst);
    return wgsToCh(dst[0],dst[1],dst);
  }

  @Override
  public double[] unproject(double wsg_easting, double wgs_northing, double [] dst) {
    // Runs in the reverse order of project: the polynomial comes first, then the datum conversion
    // is applied to its result in place.
    chToWgs(wsg_easting,wgs_northing,dst);
    SWISS_CRS.fromDatumFrame(dst[0],dst[1],dst);
    return dst;
  }
}
