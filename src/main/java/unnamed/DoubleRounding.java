/*
 * Rounds a double to an integral double or a BigInteger under any RoundingMode. The integral test
 * looks at the significand bits directly. Non-integers always have magnitude below 2^52, so the
 * long casts in roundToInteger only ever see values that fit in a long.
 */
package unnamed;

import java.math.BigInteger;
import java.math.RoundingMode;

public abstract class DoubleRounding {
    public static final double LN_2 = Math.log(2.0d);
    public static final double[] EXACT_LIMITS = {1.0d, 20922789888000.0d, 2.631308369336935E35d, 1.2413915592536073E61d, 1.2688693218588417E89d, 7.156945704626381E118d, 9.916779348709496E149d, 1.974506857221074E182d, 3.856204823625804E215d, 5.5502938327393044E249d, 4.7147236359920616E284d};

    public static boolean isMathematicalInteger(final double d) {
        // Counts the fraction bits the normalized significand actually uses (52 minus trailing
        // zeros) and checks that the exponent shifts them all left of the binary point. For 2.5,
        // two bits against exponent 1 gives false; for 3.0, one bit against exponent 1 gives true.
        return DoubleBits.isFinite(d) && (d == 0.0d || 52 - Long.numberOfTrailingZeros(DoubleBits.getSignificand(d)) <= Math.getExponent(d));
    }

    public static double roundToInteger(final double input, final RoundingMode mode) {
        if (!DoubleBits.isFinite(input)) {
            throw new ArithmeticException("input is infinite or NaN");
        }
        switch (mode) {
            case UNNECESSARY:
                MathChecks.checkRoundingUnnecessary(isMathematicalInteger(input));
                return input;
            case FLOOR:
                // Truncating a negative non-integer goes toward zero, so one is subtracted. For
                // example, −2.5 → −2 → −3.
                if (input >= 0.0d || isMathematicalInteger(input)) {
                    return isMathematicalInteger(input) ? input : (long) input;
                }
                return (long) input - 1;
            case CEILING:
                if (input <= 0.0d || isMathematicalInteger(input)) {
                    return isMathematicalInteger(input) ? input : (long) input;
                }
                return (long) input + 1;
            case DOWN:
                return isMathematicalInteger(input) ? input : (long) input;
            case UP:
                if (isMathematicalInteger(input)) {
                    return input;
                }
                return (long) input + ((input > 0.0d) ? 1 : -1);
            case HALF_EVEN:
                return Math.rint(input);
            case HALF_UP: {
                // rint rounds ties to even, so an exact tie is moved half a unit away from zero
                // instead: 2.5 → 3.0 and −2.5 → −3.0. HALF_DOWN below moves ties toward zero: 3.5
                // → 3.0.
                final double d = Math.rint(input);
                if (Math.abs(input - d) == 0.5d) {
                    return input + Math.copySign(0.5d, input);
                }
                return d;
            }
            case HALF_DOWN: {
                final double d = Math.rint(input);
                if (Math.abs(input - d) == 0.5d) {
                    return input - Math.copySign(0.5d, input);
                }
                return d;
            }
            // Every RoundingMode constant has a case above.
            default:
                throw new AssertionError();
        }
    }

    public static BigInteger toBigInteger(final double d, final RoundingMode mode) {
        final double roundIntermediate = roundToInteger(d, mode);
        // This accepts roughly [−2^63, 2^63), which fits a long exactly. For example, 1e19 falls
        // through to the BigInteger path.
        if ((-9.223372036854776E18d - roundIntermediate < 1.0d) & (roundIntermediate < 9.223372036854776E18d)) {
            return BigInteger.valueOf((long) roundIntermediate);
        }

        // Beyond the long range the exponent is at least 63, so the shift is positive and the
        // value is rebuilt exactly from the significand bits.
        final int exponent = Math.getExponent(roundIntermediate);
        BigInteger result = BigInteger.valueOf(DoubleBits.getSignificand(roundIntermediate))
                .shiftLeft(exponent - 52);
        return (roundIntermediate < 0.0d) ? result.negate() : result;
    }
}
