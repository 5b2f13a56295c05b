/*
 * Single-method predicate: accept returns true when the given object passes.
 */
package unnamed;

public abstract interface ObjectFilter
{
  public abstract boolean accept(Object object);
}
