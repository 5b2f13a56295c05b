package unnamed;

import java.util.Iterator;

/**
 * Joins the text of items with one separator: on(' ').join([a, b]) gives "a b".
 */
public class TextJoiner {
    public final String separator;

    public TextJoiner(String separator) {
        this.separator = separator;
    }

    public static TextJoiner on(char separator) {
        return new TextJoiner(String.valueOf(separator));
    }

    public String join(Iterable<?> items) {
        StringBuilder sb = new StringBuilder();
        Iterator<?> it = items.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) sb.append(separator);
        }
        return sb.toString();
    }
}
