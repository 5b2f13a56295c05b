package unnamed;

import org.json.JSONException;

public class JsonResponseParser {
    public IbpInfo parse(String raw) throws JSONException {
        // Skip any text that precedes the JSON object
        int braceIndex = raw.indexOf("{");
        // When no brace is found, or it is already first, raw is used unchanged.
        String trimmed = braceIndex > 0 ? raw.substring(braceIndex) : raw;

        IbpInfo info = new IbpInfo(trimmed);
        info.parseFields();
        return info;
    }
}
