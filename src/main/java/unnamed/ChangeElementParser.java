/*
 * Reads an XML change response: readStream runs the base parser, and for each node, way or
 * relation start tag, onStartTag builds an ElementChange from its old_id, new_id and new_version
 * attributes and hands it to the listener at once.
 */
package unnamed;

import java.io.InputStream;
import java.util.Locale;

public class ChangeElementParser extends XmlParserBase implements StreamProcessor {

    public final ChangeListener listener;

    public ChangeElementParser(ChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStartTag() {

        String tagName = getCurrentTagName();
        if (tagName.equals("node") || tagName.equals("way") || tagName.equals("relation")) {
            ElementChange change = new ElementChange();
            // A fixed locale keeps the uppercasing, and so the enum lookup, the same on any
            // device.
            change.type = Entity.Type.valueOf(tagName.toUpperCase(Locale.UK));
            change.oldId = getLongAttribute("old_id");
            change.newId = getLongAttribute("new_id");
            change.newVersion = getIntAttribute("new_version");
            listener.onChange(change);
        }
    }


    @Override
    public void onEndTag() {
    }

    @Override
    public Void readStream(InputStream stream) {
        parse(stream);
        return null;
    }
}
