/*
 * Computes the magnetic field at a latitude, longitude, altitude and time from a degree-12
 * spherical harmonic coefficient table. createCalculator normalises the table once into 13x13
 * arrays and returns a FieldFunction lambda that closes over them along with scratch arrays.
 * calculate and every compute call go through computeField, which overwrites those same captured
 * scratch arrays on each call. getInstance parses the embedded coefficient text on first use and
 * keeps the model in a static field.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public class GeomagneticModel {
   public static GeomagneticModel instance;
   /**
    * Built once in the constructor; holds the normalised coefficients and the scratch arrays that
    * every call reuses.
    */
   public final GeomagneticModel.FieldFunction calculator;

   public GeomagneticModel(CoefficientTable table) {
      this.calculator = createCalculator(table);
   }

   public static GeomagneticModel.FieldFunction createCalculator(CoefficientTable table) {
      // Decimal year of the table; computeField subtracts it from the requested time to scale the
      // secular terms.
      double epoch = table.epoch;
      // All tables are indexed 0..12 by degree and order; the index-0 seeds set below are never
      // overwritten later.
      double[][] timeAdjusted = new double[13][13];
      double[] sinMLon = new double[13];
      double[] cosMLon = new double[13];
      double[] polarLegendre = new double[13];
      double[][] legendre = new double[13][13];
      double[][] legendreDerivative = new double[13][13];
      double[][] mainCoefficients = new double[13][13];
      double[][] secularCoefficients = new double[13][13];
      double[][] schmidtNorm = new double[13][13];
      double[][] recursion = new double[13][13];
      // degreeFactors[n] is n + 1 and orderFactors[m] is m, the weights of the radial and east
      // sums.
      double[] degreeFactors = new double[]{0.0D, 2.0D, 3.0D, 4.0D, 5.0D, 6.0D, 7.0D, 8.0D, 9.0D, 10.0D, 11.0D, 12.0D, 13.0D};
      double[] orderFactors = new double[]{0.0D, 1.0D, 2.0D, 3.0D, 4.0D, 5.0D, 6.0D, 7.0D, 8.0D, 9.0D, 10.0D, 11.0D, 12.0D};
      timeAdjusted[0][0] = 0.0D;
      sinMLon[0] = 0.0D;
      cosMLon[0] = 1.0D;
      polarLegendre[0] = 1.0D;
      legendre[0][0] = 1.0D;

      // g terms go to [order][degree], h terms to [degree][order - 1]
      for(CoefficientEntry entry : table.entries) {
         int order = entry.order;
         int degree = entry.degree;
         // Entries whose order exceeds their degree are skipped; order 0 stores no h term, since
         // index order - 1 would be -1.
         if (order <= degree) {
            mainCoefficients[order][degree] = entry.gCoef;
            secularCoefficients[order][degree] = entry.gDot;
            if (order != 0) {
               mainCoefficients[degree][order - 1] = entry.hCoef;
               secularCoefficients[degree][order - 1] = entry.hDot;
            }
         }
      }

      // Schmidt semi-normalisation of the coefficients and the Legendre recursion factors
      schmidtNorm[0][0] = 1.0D;

      for(int n = 1; n <= 12; ++n) {
         // Running product of (2n - 1) / n: 1 for n = 1, 1.5 for n = 2, 2.5 for n = 3.
         schmidtNorm[0][n] = schmidtNorm[0][n - 1] * (double)(2 * n - 1) / (double)n;
         // factor is 2 only on the step from m = 0 to m = 1 and 1 after it; for n = 2 this gives
         // 1.5 * sqrt(2 * 2 / 3) = sqrt(3).
         int factor = 2;

         for(int m = 0; m < n + 1; ++m) {
            // Factor for the Legendre recursion in computeField; for n = 3 and m = 1 it is (4 - 1)
            // / (3 * 5) = 0.2.
            recursion[m][n] = (double)((n - 1) * (n - 1) - m * m) / (double)((2 * n - 3) * (2 * n - 1));
            if (m > 0) {
               schmidtNorm[m][n] = schmidtNorm[m - 1][n] * Math.sqrt((double)((n - m + 1) * factor) / (n + m));
               // The h term at [n][m - 1] gets the same norm as its g partner.
               mainCoefficients[n][m - 1] = schmidtNorm[m][n] * mainCoefficients[n][m - 1];
               secularCoefficients[n][m - 1] = schmidtNorm[m][n] * secularCoefficients[n][m - 1];
               factor = 1;
            }

            mainCoefficients[m][n] = schmidtNorm[m][n] * mainCoefficients[m][n];
            secularCoefficients[m][n] = schmidtNorm[m][n] * secularCoefficients[m][n];
         }
      }

      // The formula gives (0 - 1) / (-1 * 1) = 1 at this entry; it is forced to 0.
      recursion[1][1] = 0.0D;

      return (latitude, longitude, altitude, date) -> computeField(epoch, sinMLon, cosMLon, legendre, legendreDerivative,
            recursion, timeAdjusted, mainCoefficients, secularCoefficients, orderFactors, degreeFactors, polarLegendre,
            latitude, longitude, altitude, date);
   }

   public static FieldResult computeField(double epoch, double[] sinMLon, double[] cosMLon, double[][] legendre,
         double[][] legendreDerivative, double[][] recursion, double[][] timeAdjusted, double[][] mainCoefficients,
         double[][] secularCoefficients, double[] orderFactors, double[] degreeFactors, double[] polarLegendre,
         double latitude, double longitude, double altitude, Date date) {
      // Years since the epoch, by which each coefficient moves along its secular rate; a null date
      // means now. For epoch E and a date halfway through year E + 1, this is about 1.5.
      double elapsedTime = toDecimalYear(date == null ? new Date() : date) - epoch;
      double radLat = Math.toRadians(latitude);
      double radLon = Math.toRadians(longitude);
      double sinLon = Math.sin(radLon);
      double sinLat = Math.sin(radLat);
      double cosLon = Math.cos(radLon);
      double cosLat = Math.cos(radLat);
      double sinLat2 = sinLat * sinLat;
      double cosLat2 = cosLat * cosLat;
      sinMLon[1] = sinLon;
      cosMLon[1] = cosLon;

      // geodetic to geocentric conversion on the WGS84 ellipsoid (squared axes in km^2)
      double q = Math.sqrt(40680631.59076899 - sinLat2 * 272331.6066819355);
      double q1 = altitude * q;
      double q2 = (q1 + 40680631.59076899) / (q1 + 4.040829998408706E7);
      // ct and st are the cosine and sine of the geocentric colatitude; st is 0 when ct works out
      // to exactly ±1, which selects the polar path below.
      double ct = sinLat / Math.sqrt(q2 * q2 * cosLat2 + sinLat2);
      double st = Math.sqrt(1.0D - ct * ct);
      double r = Math.sqrt(altitude * altitude + q1 * 2.0
            + (1.6549137866238722E15 - 2.208307901990225E13 * sinLat2) / (q * q));
      double d = Math.sqrt(cosLat2 * 40680631.59076899 + sinLat2 * 4.040829998408706E7);
      // ca and sa rotate bt and br back to the geodetic frame at the end.
      double ca = (altitude + d) / r;
      double sa = cosLat * 272331.6066819355 * sinLat / (d * r);

      // Angle addition builds sin and cos of m times the longitude from the m - 1 values; m = 2
      // gives sin 2λ = 2 sin λ cos λ.
      for(int m = 2; m <= 12; ++m) {
         sinMLon[m] = sinMLon[1] * cosMLon[m - 1] + cosMLon[1] * sinMLon[m - 1];
         cosMLon[m] = cosMLon[1] * cosMLon[m - 1] - sinMLon[1] * sinMLon[m - 1];
      }

      // ar starts at aor² and gains one factor of aor per degree, so degree n uses aor to the
      // power n + 2.
      double aor = 6371.2D / r;
      double ar = aor * aor;
      double gridVariation = 0.0D;
      double bpSum = 0.0D;
      double bp = 0.0D;
      double br = 0.0D;
      double bt = 0.0D;

      for(int n = 1; n <= 12; ++n) {
         ar *= aor;

         for(int m = 0; m < n + 1; ++m) {
            // Sectoral terms grow from the diagonal entry below; for n = m = 1 this reads
            // legendre[0][0] = 1 and yields st.
            if (n == m) {
               legendre[m][n] = legendre[m - 1][n - 1] * st;
               legendreDerivative[m][n] = legendreDerivative[m - 1][n - 1] * st + legendre[m - 1][n - 1] * ct;
            } else if (n == 1 && m == 0) {
               legendre[m][n] = legendre[m][n - 1] * ct;
               legendreDerivative[m][n] = legendreDerivative[m][n - 1] * ct - legendre[m][n - 1] * st;
            } else if (n > 1 && n != m) {
               // When m = n - 1, the entry two degrees back would have order above degree; zeroing
               // it leaves only the ct step, e.g. n = 3, m = 2 clears legendre[2][1].
               if (m > n - 2) {
                  legendre[m][n - 2] = 0.0D;
                  legendreDerivative[m][n - 2] = 0.0D;
               }

               legendre[m][n] = legendre[m][n - 1] * ct
                  - recursion[m][n] * legendre[m][n - 2];
               legendreDerivative[m][n] = legendreDerivative[m][n - 1] * ct
                  - legendre[m][n - 1] * st
                  - recursion[m][n] * legendreDerivative[m][n - 2];
            }

            // Coefficients at the requested time: stored value plus secular rate times elapsed
            // years.
            timeAdjusted[m][n] = mainCoefficients[m][n] + secularCoefficients[m][n] * elapsedTime;
            if (m != 0) {
               timeAdjusted[n][m - 1] = mainCoefficients[n][m - 1] + secularCoefficients[n][m - 1] * elapsedTime;
            }

            double par = legendre[m][n] * ar;
            double temp1;
            double temp2;
            // At order 0, sin is 0 and cos is 1, so temp2 is 0 and there is no h term to read.
            if (m == 0) {
               temp1 = timeAdjusted[m][n] * cosMLon[m];
               temp2 = timeAdjusted[m][n] * sinMLon[m];
            } else {
               temp1 = timeAdjusted[m][n] * cosMLon[m] + timeAdjusted[n][m - 1] * sinMLon[m];
               temp2 = timeAdjusted[m][n] * sinMLon[m] - timeAdjusted[n][m - 1] * cosMLon[m];
            }

            // The three sums build the colatitude, east (still to be divided by st) and radial
            // parts; br weights degree n by n + 1 and bpSum weights order m by m.
            bt -= ar * temp1 * legendreDerivative[m][n];
            bpSum += orderFactors[m] * temp2 * par;
            br += degreeFactors[n] * temp1 * par;
            // at the geographic poles the east component comes from the polar Legendre terms
            if (st == 0.0D && m == 1) {
               // polarLegendre[0] stays 1 from creation, so degree 1 copies it and higher degrees
               // recur from the two values before.
               if (n == 1) {
                  polarLegendre[n] = polarLegendre[n - 1];
               } else {
                  polarLegendre[n] = polarLegendre[n - 1] * ct - recursion[m][n] * polarLegendre[n - 2];
               }

               double parp = polarLegendre[n] * ar;
               bp += orderFactors[m] * temp2 * parp;
            }
         }
      }

      // Away from the poles, east is the weighted sum over st; at a pole, bp keeps the polar sum.
      if (st != 0.0D) {
         bp = bpSum / st;
      }

      // bx and bz come out as the north and down components, as the declination and inclination
      // below read them, while bp stays east.
      double bx = -bt * ca - br * sa;
      double bz = bt * sa - br * ca;
      double horizontal = Math.sqrt(bx * bx + bp * bp);
      double total = Math.sqrt(horizontal * horizontal + bz * bz);
      double declination = Math.toDegrees(Math.atan2(bp, bx));
      double inclination = Math.toDegrees(Math.atan2(bz, horizontal));
      // Grid variation is set only at |latitude| of 55 or more: declination minus longitude in the
      // north, plus longitude in the south. Latitude 70, longitude -30 and declination 10 give 40.
      if (Math.abs(latitude) < 55.0D) {
         gridVariation = 0.0D;
      } else if (latitude >= 0.0D && longitude >= 0.0D) {
         gridVariation = declination - longitude;
      } else if (latitude >= 0.0D && longitude < 0.0D) {
         gridVariation = declination + Math.abs(longitude);
      } else if (latitude < 0.0D && longitude >= 0.0D) {
         gridVariation = declination + longitude;
      } else if (latitude < 0.0D && longitude < 0.0D) {
         gridVariation = declination - Math.abs(longitude);
      }

      // With declination and longitude within ±180, their sum stays within ±360, so one wrap is
      // enough; latitude 60, longitude -170 and declination 20 give 190, wrapped to -170.
      if (gridVariation > 180.0D) {
         gridVariation -= 360.0D;
      } else if (gridVariation < -180.0D) {
         gridVariation += 360.0D;
      }

      return new FieldResult(declination, inclination, total, horizontal, bx, bp, bz, latitude, longitude,
            gridVariation, epoch);
   }

   /**
    * Year plus the elapsed fraction of that calendar year in the default time zone; 182.5 days
    * into a 365-day year Y gives Y + 0.5, and a leap year is measured by its real length.
    */
   public static double toDecimalYear(Date date) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(date);
      int year = calendar.get(1);
      Calendar yearStart = Calendar.getInstance();
      yearStart.set(year, 0, 1, 0, 0, 0);
      // getInstance carries the current milliseconds, which set(year, ...) leaves alone; field 14
      // is MILLISECOND and must be cleared so the year boundary is exact.
      yearStart.set(14, 0);
      Calendar nextYearStart = Calendar.getInstance();
      nextYearStart.set(year + 1, 0, 1, 0, 0, 0);
      nextYearStart.set(14, 0);
      long yearLength = nextYearStart.getTimeInMillis() - yearStart.getTimeInMillis();
      long elapsed = date.getTime() - yearStart.getTimeInMillis();
      return (double)year + (double)elapsed / (double)yearLength;
   }

   /**
    * Altitude goes into the same formulas as the km² axis constants, so it is taken in km.
    */
   public FieldResult calculate(double latitude, double longitude, double altitude, Date date) {
      return this.calculator.compute(latitude, longitude, altitude, date);
   }

   public static GeomagneticModel getInstance() {
      // Built on the first call and reused; the coefficient text is parsed only then.
      if (instance == null) {
         instance = new GeomagneticModel(CoefficientTable.parse(coefficientData()));
      }

      return instance;
   }

   /**
    * Each row gives degree and order from 1 to 12 and then four values; order-0 rows hold 0.0 in
    * the second and fourth value columns, and two rows of nines end the text.
    */
   public static String coefficientData() {
      return "    2025.0            WMM-2025     11/13/2024\n"
         + "  1  0  -29351.8       0.0       12.0        0.0\n"
         + "  1  1   -1410.8    4545.4        9.7      -21.5\n"
         + "  2  0   -2556.6       0.0      -11.6        0.0\n"
         + "  2  1    2951.1   -3133.6       -5.2      -27.7\n"
         + "  2  2    1649.3    -815.1       -8.0      -12.1\n"
         + "  3  0    1361.0       0.0       -1.3        0.0\n"
         + "  3  1   -2404.1     -56.6       -4.2        4.0\n"
         + "  3  2    1243.8     237.5        0.4       -0.3\n"
         + "  3  3     453.6    -549.5      -15.6       -4.1\n"
         + "  4  0     895.0       0.0       -1.6        0.0\n"
         + "  4  1     799.5     278.6       -2.4       -1.1\n"
         + "  4  2      55.7    -133.9       -6.0        4.1\n"
         + "  4  3    -281.1     212.0        5.6        1.6\n"
         + "  4  4      12.1    -375.6       -7.0       -4.4\n"
         + "  5  0    -233.2       0.0        0.6        0.0\n"
         + "  5  1     368.9      45.4        1.4       -0.5\n"
         + "  5  2     187.2     220.2        0.0        2.2\n"
         + "  5  3    -138.7    -122.9        0.6        0.4\n"
         + "  5  4    -142.0      43.0        2.2        1.7\n"
         + "  5  5      20.9     106.1        0.9        1.9\n"
         + "  6  0      64.4       0.0       -0.2        0.0\n"
         + "  6  1      63.8     -18.4       -0.4        0.3\n"
         + "  6  2      76.9      16.8        0.9       -1.6\n"
         + "  6  3    -115.7      48.8        1.2       -0.4\n"
         + "  6  4     -40.9     -59.8       -0.9        0.9\n"
         + "  6  5      14.9      10.9        0.3        0.7\n"
         + "  6  6     -60.7      72.7        0.9        0.9\n"
         + "  7  0      79.5       0.0       -0.0        0.0\n"
         + "  7  1     -77.0     -48.9       -0.1        0.6\n"
         + "  7  2      -8.8     -14.4       -0.1        0.5\n"
         + "  7  3      59.3      -1.0        0.5       -0.8\n"
         + "  7  4      15.8      23.4       -0.1        0.0\n"
         + "  7  5       2.5      -7.4       -0.8       -1.0\n"
         + "  7  6     -11.1     -25.1       -0.8        0.6\n"
         + "  7  7      14.2      -2.3        0.8       -0.2\n"
         + "  8  0      23.2       0.0       -0.1        0.0\n"
         + "  8  1      10.8       7.1        0.2       -0.2\n"
         + "  8  2     -17.5     -12.6        0.0        0.5\n"
         + "  8  3       2.0      11.4        0.5       -0.4\n"
         + "  8  4     -21.7      -9.7       -0.1        0.4\n"
         + "  8  5      16.9      12.7        0.3       -0.5\n"
         + "  8  6      15.0       0.7        0.2       -0.6\n"
         + "  8  7     -16.8      -5.2       -0.0        0.3\n"
         + "  8  8       0.9       3.9        0.2        0.2\n"
         + "  9  0       4.6       0.0       -0.0        0.0\n"
         + "  9  1       7.8     -24.8       -0.1       -0.3\n"
         + "  9  2       3.0      12.2        0.1        0.3\n"
         + "  9  3      -0.2       8.3        0.3       -0.3\n"
         + "  9  4      -2.5      -3.3       -0.3        0.3\n"
         + "  9  5     -13.1      -5.2        0.0        0.2\n"
         + "  9  6       2.4       7.2        0.3       -0.1\n"
         + "  9  7       8.6      -0.6       -0.1       -0.2\n"
         + "  9  8      -8.7       0.8        0.1        0.4\n"
         + "  9  9     -12.9      10.0       -0.1        0.1\n"
         + " 10  0      -1.3       0.0        0.1        0.0\n"
         + " 10  1      -6.4       3.3        0.0        0.0\n"
         + " 10  2       0.2       0.0        0.1       -0.0\n"
         + " 10  3       2.0       2.4        0.1       -0.2\n"
         + " 10  4      -1.0       5.3       -0.0        0.1\n"
         + " 10  5      -0.6      -9.1       -0.3       -0.1\n"
         + " 10  6      -0.9       0.4        0.0        0.1\n"
         + " 10  7       1.5      -4.2       -0.1        0.0\n"
         + " 10  8       0.9      -3.8       -0.1       -0.1\n"
         + " 10  9      -2.7       0.9       -0.0        0.2\n"
         + " 10 10      -3.9      -9.1       -0.0       -0.0\n"
         + " 11  0       2.9       0.0        0.0        0.0\n"
         + " 11  1      -1.5       0.0       -0.0       -0.0\n"
         + " 11  2      -2.5       2.9        0.0        0.1\n"
         + " 11  3       2.4      -0.6        0.0       -0.0\n"
         + " 11  4      -0.6       0.2        0.0        0.1\n"
         + " 11  5      -0.1       0.5       -0.1       -0.0\n"
         + " 11  6      -0.6      -0.3        0.0       -0.0\n"
         + " 11  7      -0.1      -1.2       -0.0        0.1\n"
         + " 11  8       1.1      -1.7       -0.1       -0.0\n"
         + " 11  9      -1.0      -2.9       -0.1        0.0\n"
         + " 11 10      -0.2      -1.8       -0.1        0.0\n"
         + " 11 11       2.6      -2.3       -0.1        0.0\n"
         + " 12  0      -2.0       0.0        0.0        0.0\n"
         + " 12  1      -0.2      -1.3        0.0       -0.0\n"
         + " 12  2       0.3       0.7       -0.0        0.0\n"
         + " 12  3       1.2       1.0       -0.0       -0.1\n"
         + " 12  4      -1.3      -1.4       -0.0        0.1\n"
         + " 12  5       0.6      -0.0       -0.0       -0.0\n"
         + " 12  6       0.6       0.6        0.1       -0.0\n"
         + " 12  7       0.5      -0.1       -0.0       -0.0\n"
         + " 12  8      -0.1       0.8        0.0        0.0\n"
         + " 12  9      -0.4       0.1        0.0       -0.0\n"
         + " 12 10      -0.2      -1.0       -0.1       -0.0\n"
         + " 12 11      -1.3       0.1       -0.0        0.0\n"
         + " 12 12      -0.7       0.2       -0.1       -0.1\n"
         + "999999999999999999999999999999999999999999999999\n"
         + "999999999999999999999999999999999999999999999999\n";
   }

   /**
    * Shape of the closure that createCalculator returns and calculate calls.
    */
   public interface FieldFunction {
      FieldResult compute(double latitude, double longitude, double altitude, Date date);
   }
}
