/*
 * Insertion-ordered dictionary from Keys to PdfObject values. Reads go through getObject, which
 * follows a PdfReference to its target and turns PdfNull into null. The typed getters then return
 * their default when the value is missing or of another type, and the inherited variants try a
 * second key only when the first resolves to null. Writing null removes the key.
 */
package unnamed;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PdfDictionary extends PdfObject
{
  /**
   * As a LinkedHashMap, entrySet and toString follow first insertion order, and overwriting a key
   * keeps its position.
   */
  public Map map;

  public PdfDictionary()
  {
    this.map = new LinkedHashMap();
  }

  public int getInt(Keys key)
  {
    // A default of -1 cannot be told apart from a stored -1.
    int defaultValue = -1;
    return this.getIntOrDefault(key, defaultValue);
  }

  public int getIntOrDefault(Keys key, int defaultValue)
  {
    return this.getIntInherited(key, null, defaultValue);
  }

  public int getIntInherited(final Keys key, final Keys fallbackKey, int n)
  {
    // Example: with key absent and fallbackKey holding the number 7, the result is 7; with key
    // holding a string, the result is n and fallbackKey is never consulted.
    final PdfObject object = this.getObjectInherited(key, fallbackKey);
    if (object instanceof PdfNumber)
    {
      return ((PdfNumber) object).intValue();
    }
    return n;
  }

  public int getIntByName(final String s)
  {
    int defaultValue = -1;
    return this.getIntOrDefault(Keys.of(s), defaultValue);
  }

  /**
   * Returns the raw map value: references are not followed and PdfNull is returned as is.
   */
  public PdfObject getDirectObject(final Keys key)
  {
    return (PdfObject) this.map.get(key);
  }

  public long getLong(final Keys key)
  {
    final long n = -1L;
    return this.getLongOrDefault(key, n);
  }

  public long getLongOrDefault(final Keys cosName, final long n)
  {
    final PdfObject object = this.getObject(cosName);
    if (object instanceof PdfNumber)
    {
      return ((PdfNumber) object).longValue();
    }
    return n;
  }

  public String getString(final Keys key)
  {
    final PdfObject object = this.getObject(key);
    if (object instanceof Keys)
    {
      return ((Keys) object).getName();
    }
    if (object instanceof PdfString)
    {
      return ((PdfString) object).getString();
    }
    return null;
  }

  public Collection getValues()
  {
    return this.map.values();
  }

  public void removeItem(final Keys key)
  {
    this.map.remove(key);
  }

  public void setInt(final Keys key, final int n)
  {
    this.setItem(key, PdfInteger.valueOf(n));
  }

  public void setItem(final Keys key, final PdfObject object)
  {
    // Null removes the entry, so the map never holds a Java null value.
    if (object == null)
    {
      this.removeItem(key);
    } else
    {
      this.map.put(key, object);
    }
  }

  public void mergeFrom(final PdfDictionary dictionary)
  {
    for (Map.Entry entry : (Set<Map.Entry>) dictionary.entrySet())
    {
      // Every entry is copied over existing ones except Size when this dictionary already has one;
      // for example, with Size 10 here and 20 in the argument, 10 stays.
      if (!((Keys) entry.getKey()).getName().equals("Size") || !this.map.containsKey(Keys.of("Size")))
      {
        this.setItem((Keys) entry.getKey(), (PdfObject) entry.getValue());
      }
    }
  }

  public void setLong(final Keys key, final long n)
  {
    this.setItem(key, PdfInteger.valueOf(n));
  }

  public boolean containsKey(final Keys key)
  {
    return this.map.containsKey(key);
  }

  public Set entrySet()
  {
    return this.map.entrySet();
  }

  public boolean getBoolean(final Keys key, final Keys fallbackKey, final boolean n)
  {
    final PdfObject object = this.getObjectInherited(key, fallbackKey);
    if (object instanceof PdfBoolean)
    {
      return ((PdfBoolean) object).getValue();
    }
    return n;
  }

  public void setString(final Keys key, final String s)
  {
    // Stored as a name object, not a PdfString; null removes the key.
    this.setItem(key, (s != null) ? Keys.of(s) : null);
  }

  public boolean getBooleanOrDefault(final Keys key, boolean b)
  {
    return this.getBoolean(key, null, b);
  }

  public Keys getNameObject(final Keys key)
  {
    final PdfObject object = this.getObject(key);
    if (object instanceof Keys)
    {
      return (Keys) object;
    }
    return null;
  }

  public PdfObject getObject(final Keys key)
  {
    PdfObject object = (PdfObject) this.map.get(key);
    // A reference is replaced by its target once, and a PdfNull, whether stored directly or
    // reached as the target, reads as null.
    if (object instanceof PdfReference)
    {
      object = ((PdfReference) object).getObject();
    }
    if (object instanceof PdfNull)
    {
      return null;
    }
    return object;
  }

  public PdfObject getObjectInherited(final Keys key, final Keys key2)
  {
    final PdfObject object = this.getObject(key);
    if (object == null && key2 != null)
    {
      return this.getObject(key2);
    }
    return object;
  }

  public PdfObject getObjectByName(final String s)
  {
    return this.getObject(Keys.of(s));
  }

  /**
   * Shallow copy: keys and value objects are shared, and only the map is new.
   */
  public PdfDictionary(final PdfDictionary dictionary)
  {
    (this.map = new LinkedHashMap()).putAll(dictionary.map);
  }

  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder("COSDictionary{");
    for (final Keys o : (Set<Keys>) this.map.keySet())
    {
      sb.append("(");
      sb.append(o);
      sb.append(":");
      // Shows resolved values, printing <null> for PdfNull entries.
      if (this.getObject(o) != null)
      {
        sb.append(this.getObject(o).toString());
      } else
      {
        sb.append("<null>");
      }
      sb.append(") ");
    }
    sb.append("}");
    return sb.toString();
  }
}
