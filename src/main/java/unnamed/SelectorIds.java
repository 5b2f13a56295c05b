/*
 * Holds a single static int constant named selector_red_button.
 */
package unnamed;

public abstract class SelectorIds
{
  public static final int selector_red_button
    = 2131232138;
}
