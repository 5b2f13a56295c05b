/*
 * Read-only list view over an enum array. Lookups use each constant's ordinal as its array index
 * and then check identity, so membership and index lookups take constant time. This assumes that
 * entries[i].ordinal() equals i.
 */
package unnamed;

import java.io.Serializable;

public final class EnumEntries extends BaseList implements EnumEntryList, Serializable
{
  public final Enum[] entries;

  public EnumEntries(Enum[] entries)
  {
    super();
    Intrinsics.checkNotNullParameter(entries, "entries");
    this.entries = entries;
  }

  @Override
  public int getSize()
  {
    return this.entries.length;
  }

  public boolean containsEntry(Enum element)
  {
    Intrinsics.checkNotNullParameter(element, "element");
    // getOrNull yields null when the ordinal is past the end, for example ordinal 5 in a
    // three-entry array, so the method returns false.
    return ((Enum) CollectionsKt.getOrNull(this.entries, element.ordinal())) == element;
  }

  @Override
  public Enum get(int index)
  {
    BaseList.Companion.checkElementIndex(index, this.entries.length);
    return this.entries[index];
  }

  @Override
  public final boolean contains(Object o)
  {
    return !(o instanceof Enum) ? false : this.containsEntry((Enum) o);
  }

  public int ordinalIndexOf(Enum element)
  {
    Intrinsics.checkNotNullParameter(element, "element");
    int ordinal = element.ordinal();
    Enum entry = (Enum) CollectionsKt.getOrNull(this.entries, ordinal);
    return entry != element ? -1 : ordinal;
  }

  public int indexOfEntry(Enum element)
  {
    Intrinsics.checkNotNullParameter(element, "element");
    int index = this.indexOf(element);
    return index;
  }

  @Override
  public final int indexOf(Object o)
  {
    return !(o instanceof Enum) ? -1 : this.ordinalIndexOf((Enum) o);
  }

  @Override
  public final int lastIndexOf(Object o)
  {
    // Routes through indexOfEntry and indexOf, so the result equals indexOf: the ordinal, or -1.
    return !(o instanceof Enum) ? -1 : this.indexOfEntry((Enum) o);
  }
}
