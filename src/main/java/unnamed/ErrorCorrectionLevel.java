/*
 * Error-correction levels, each holding a two-bit code; FOR_BITS maps a code back to its level, so
 * code 3 gives FOR_BITS[3] = Q.
 */
package unnamed;

public enum ErrorCorrectionLevel {
  L(0x01),
  M(0x00),
  Q(0x03),
  H(0x02);

  public final int bits;

  ErrorCorrectionLevel(int bits) {
    this.bits = bits;
  }

  public int getBits() {
    return bits;
  }

  public static final ErrorCorrectionLevel[] FOR_BITS;
  
  static {
    FOR_BITS = new ErrorCorrectionLevel[] { M, L, H, Q };
  }
}
