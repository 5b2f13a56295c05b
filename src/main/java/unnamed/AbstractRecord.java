/*
 * Immutable record base whose constructor stores each argument in a matching public final field,
 * except baseType, which is read from the parent.
 */
package unnamed;

public abstract class AbstractRecord
{

  public final Byte tag;
  public final int[] indices;
  public final E6Point type;
  public final String label;
  public final TileInfo parent;
  public final E6Point baseType;
  public final long start;
  public final String text;
  public final long offset;
  public final int length;
  public final String description;
  public final String source;

  public AbstractRecord(TileInfo parent, Byte tag, E6Point type, String label, long start, long offset, int length, String text, String description, String source, int[] indices)
  {
    this.tag = tag;
    this.indices = indices;
    this.type = type;
    this.label = label;
    this.start = start;
    this.parent = parent;
    // Derived from parent, so parent must be non-null; a null parent throws NullPointerException
    // here.
    this.baseType = parent.getBaseType();
    this.text = text;
    this.offset = offset;
    this.length = length;
    this.description = description;
    this.source = source;
  }

}
