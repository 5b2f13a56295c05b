/*
 * Declares methods that turn a pair of numbers into an int or double array the caller passes in,
 * plus a source converter and a readiness check. The three named defaults only forward to abstract
 * methods, and instances report not cacheable and -1 unless overridden.
 */
package unnamed;

public interface CoefficientProvider {
   default boolean isCacheable() {
      return false;
   }

   /**
    * Returns -1 unless an implementation overrides it.
    */
   default int getDefaultValue() {
      return -1;
   }

   double[] getDoubleArray(int first, int second, double[] result);

   int[] getIntArray(double first, double second, int[] result);

   double[] getTransformedDoubles(double first, double second, double[] result);

   boolean isReady();

   int[] getTransformedInts(double first, double second, int[] result);

   CoordinateConverter getSource();

   double[] getTermDoubles(int first, int second, double[] result);

   /**
    * Pixel of a latitude/longitude: the same as getTransformedInts.
    */
   default int[] toPixel(double lat, double lon, int[] result) {
      return getTransformedInts(lat, lon, result);
   }

   /**
    * Forwards exactly as toPixel does.
    */
   default int[] toPixels(double lat, double lon, int[] result) {
      return getTransformedInts(lat, lon, result);
   }

   /**
    * Latitude/longitude of a pixel: the same as getDoubleArray.
    */
   default double[] toLatLon(int x, int y, double[] result) {
      return getDoubleArray(x, y, result);
   }
}
