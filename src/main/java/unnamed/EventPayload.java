/*
 * Builds a category tree whose links stay two-way: setParent, also used by the constructor,
 * detaches the node from its old parent's children before adding it to the new one. getChildren
 * hands out the live list, so changes made through it bypass that bookkeeping.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A POI category of a Mapsforge POI file: id, title, parent and sub-categories; expanded is its
 * state in the category tree.
 */
public class EventPayload {

    private final int id;
    private final String title;
    private EventPayload parent;
    private final ArrayList<EventPayload> children = new ArrayList<>();
    public boolean expanded;

    public EventPayload(int id, String title, EventPayload parent) {
        this.id = id;
        this.title = title;
        setParent(parent);
    }

    public void setParent(EventPayload parent) {
        if (this.parent != null) {
            // Without this removal a moved category would appear under both parents.
            this.parent.children.remove(this);
        }
        this.parent = parent;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public EventPayload getParent() {
        return parent;
    }

    public Collection<EventPayload> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        return title;
    }
}
