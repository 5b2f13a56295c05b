package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes {@link SearchCriteria} as bytes: source name, sort order, name (UTF, "" for none), then
 * the item count and each item's text.
 */
public abstract class CriteriaEncoder {

    public static byte[] encode(SearchCriteria criteria) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(criteria.source == null ? "" : criteria.source.name);
            out.writeUTF(criteria.sortOrder == null ? "" : criteria.sortOrder.toString());
            out.writeUTF(criteria.name == null ? "" : criteria.name);
            out.writeInt(criteria.items.size());
            for (SearchItem item : criteria.items) out.writeUTF(item.text == null ? "" : item.text);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
