package unnamed;

public abstract class UnsignedLongMath {

    public static int compareUnsigned(long num1, long num2) {
        // Flipping the sign bit maps unsigned order onto signed order, e.g. 0 becomes
        // Long.MIN_VALUE and -1 (2^64-1) becomes Long.MAX_VALUE.
        return LongUtils.compare(flipSign(num1), flipSign(num2));
    }

    public static long divideUnsigned(long dividend, long divisor) {
        // A negative divisor is at least 2^63 unsigned, so the quotient can only be 0 or 1.
        if (divisor < 0L) {
            return (compareUnsigned(dividend, divisor) < 0) ? 0L : 1L;
        }

        if (dividend >= 0L) {
            return dividend / divisor;
        }

        // Halving first keeps the division signed-safe. The estimate is at most one too low, which
        // the remainder check corrects. For 2^64-1 / 10: estimate 1844674407370955160, remainder
        // 15 ≥ 10, result 1844674407370955161. A zero divisor throws ArithmeticException.
        long quotient = ((dividend >>> 1) / divisor) << 1;
        long rem = dividend - quotient * divisor;
        return quotient + ((compareUnsigned(rem, divisor) < 0) ? 0 : 1);
    }

    public static long flipSign(long num) {
        return num ^ 0x8000000000000000L;
    }

    public static String toUnsignedString(long x) {
        return toUnsignedStringRadix(x, 10);
    }

    public static String toUnsignedStringRadix(long x, int radix) {
        Assertions.checkArgument(
                radix >= Character.MIN_RADIX && radix <= Character.MAX_RADIX,
                "radix (%s) must be between Character.MIN_RADIX and Character.MAX_RADIX",
                radix);
        if (x == 0) {
            // Simply return "0"
            return "0";
        } else if (x > 0) {
            return Long.toString(x, radix);
        } else {
            // 64 characters suffice because radix ≥ 2 yields at most 64 digits for a 64-bit value.
            char[] buf = new char[64];
            int i = buf.length;
            if ((radix & (radix - 1)) == 0) {
                // Radix is a power of two so we can avoid division.
                int shift = Integer.numberOfTrailingZeros(radix);
                // E.g. radix 16 gives shift 4 and mask 15. Each step takes the low 4 bits as one
                // digit.
                int mask = radix - 1;
                do {
                    buf[--i] = Character.forDigit(((int) x) & mask, radix);
                    x >>>= shift;
                } while (x != 0);
            } else {
                // The first division is done unsigned; after it the quotient is non-negative,
                // so the remaining digits can use ordinary division.
                long quotient;

                // floor(floor(x/2) / (radix/2)) equals floor(x/radix), so this matches unsigned
                // division exactly.
                if ((radix & 1) == 0) {
                    // radix is even, so first halve x using unsigned divide by 2.
                    long halfX = x >>> 1;
                    // Then divide by radix / 2, to ensure the second division also only uses unsigned divide.
                    quotient = halfX / (radix >>> 1);
                } else {
                    quotient = divideUnsigned(x, radix);
                }

                // Calculate remainder of x and radix, which will fit inside an int.
                long rem = x - (quotient * radix);

                buf[--i] = Character.forDigit((int) rem, radix);
                x = quotient;

                while (x > 0) {
                    buf[--i] = Character.forDigit((int) (x % radix), radix);
                    x /= radix;
                }
            }

            // Digits were written from the end of the buffer backwards.
            return new String(buf, i, buf.length - i);
        }
    }
}
