/*
 * Returns the lowest four bits of an int, so 0x3C yields 12.
 */
package unnamed;

public abstract class NibbleUtils {

  public static int lowNibble(final int i) {

    return (i & 0xF);

  }

}
