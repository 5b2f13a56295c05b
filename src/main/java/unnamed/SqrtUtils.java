package unnamed;

import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Integer square roots.
 */
public class SqrtUtils {

    /** Square root of x rounded with the mode (DOWN/FLOOR: floor; UP/CEILING: ceiling; else nearest). */
    public static BigInteger sqrt(BigInteger x, RoundingMode mode) {
        BigInteger r = x.sqrt();
        boolean exact = r.multiply(r).equals(x);
        switch (mode) {
            case DOWN:
            case FLOOR:
                return r;
            case UP:
            case CEILING:
                return exact ? r : r.add(BigInteger.ONE);
            case UNNECESSARY:
                if (!exact) throw new ArithmeticException("not a square");
                return r;
            default:
                BigInteger half = r.multiply(r).add(r);
                return x.compareTo(half) > 0 ? r.add(BigInteger.ONE) : r;
        }
    }
}
