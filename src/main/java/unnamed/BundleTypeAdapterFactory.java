/*
 * Gives Gson a TypeAdapter for Bundle and its subclasses. write walks the bundle's keys, mapping
 * each value through writeValue, which recurses into nested bundles and collections. read rebuilds
 * a Bundle token by token, using readArray for arrays and readNumber to choose int, long or double
 * from a number's text. Values of any other kind are written through Gson's own tree and come back
 * only as plain JSON structures.
 */
package unnamed;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Lets Gson write a Bundle as a JSON object of its keys and read it back. Strings, booleans and
 * numbers keep their kind (a number with a decimal point or exponent comes back as a double, others
 * as an int, or a long when too large); nested objects become Bundles and arrays ArrayLists.
 */
public class BundleTypeAdapterFactory implements TypeAdapterFactory {

    public BundleTypeAdapterFactory() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
        // Returning null tells Gson this factory does not handle the type, so Gson tries its other
        // factories; subclasses of Bundle are handled too.
        if (!Bundle.class.isAssignableFrom(type.getRawType())) return null;
        return (TypeAdapter<T>) new TypeAdapter<Bundle>() {
            @Override
            public void write(JsonWriter out, Bundle bundle) throws IOException {
                if (bundle == null) {
                    out.nullValue();
                    return;
                }
                out.beginObject();
                for (String key : bundle.keySet()) {
                    out.name(key);
                    writeValue(out, bundle.get(key));
                }
                out.endObject();
            }

            private void writeValue(JsonWriter out, Object value) throws IOException {
                if (value == null) {
                    out.nullValue();
                } else if (value instanceof String) {
                    out.value((String) value);
                } else if (value instanceof Boolean) {
                    out.value((Boolean) value);
                } else if (value instanceof Double || value instanceof Float) {
                    out.value(((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    out.value(((Number) value).longValue());
                } else if (value instanceof Bundle) {
                    write(out, (Bundle) value);
                } else if (value instanceof Collection) {
                    out.beginArray();
                    for (Object o : (Collection<?>) value) writeValue(out, o);
                    out.endArray();
                } else {
                    // Any other object is written as Gson's JSON for it; reading it back gives a
                    // Bundle, list or primitive, not the original type.
                    JsonElement tree = gson.toJsonTree(value);
                    gson.toJson(tree, out);
                }
            }

            @Override
            public Bundle read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                Bundle bundle = new Bundle();
                in.beginObject();
                while (in.hasNext()) {
                    String key = in.nextName();
                    switch (in.peek()) {
                        case NULL:
                            in.nextNull();
                            // A JSON null keeps its key, stored as a null String.
                            bundle.putString(key, null);
                            break;
                        case STRING:
                            bundle.putString(key, in.nextString());
                            break;
                        case BOOLEAN:
                            bundle.putBoolean(key, in.nextBoolean());
                            break;
                        case NUMBER:
                            // nextString also accepts a number token and returns its literal text,
                            // which readNumber then classifies.
                            Object n = readNumber(in.nextString());
                            if (n instanceof Double) bundle.putDouble(key, (Double) n);
                            else if (n instanceof Long) bundle.putLong(key, (Long) n);
                            else bundle.putInt(key, (Integer) n);
                            break;
                        case BEGIN_OBJECT:
                            // A nested object is read by this same method into a nested Bundle.
                            bundle.putBundle(key, read(in));
                            break;
                        case BEGIN_ARRAY:
                            // ArrayList is Serializable, so an array is stored with
                            // putSerializable.
                            bundle.putSerializable(key, readArray(in));
                            break;
                        default:
                            in.skipValue();
                    }
                }
                in.endObject();
                return bundle;
            }

            // Elements become Strings, Booleans, numbers as chosen by readNumber, nested lists,
            // Bundles or nulls, in the array's order.
            private ArrayList<Object> readArray(JsonReader in) throws IOException {
                ArrayList<Object> list = new ArrayList<>();
                in.beginArray();
                while (in.hasNext()) {
                    switch (in.peek()) {
                        case STRING:
                            list.add(in.nextString());
                            break;
                        case BOOLEAN:
                            list.add(in.nextBoolean());
                            break;
                        case NUMBER:
                            list.add(readNumber(in.nextString()));
                            break;
                        case BEGIN_ARRAY:
                            list.add(readArray(in));
                            break;
                        case BEGIN_OBJECT:
                            list.add(read(in));
                            break;
                        case NULL:
                            in.nextNull();
                            list.add(null);
                            break;
                        default:
                            in.skipValue();
                    }
                }
                in.endArray();
                return list;
            }

            private Object readNumber(String s) {
                // Any decimal point or exponent makes a double: "2.0" gives 2.0d and "1e3" gives
                // 1000.0d.
                if (s.indexOf('.') >= 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0) {
                    return Double.parseDouble(s);
                }
                long l = Long.parseLong(s);
                // Integers that fit in 32 bits come back as Integer, others as Long: "42" gives 42
                // and "3000000000" gives the long 3000000000; text beyond the long range makes
                // parseLong throw NumberFormatException.
                if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) return (int) l;
                return l;
            }
        };
    }
}
