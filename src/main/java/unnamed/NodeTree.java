package unnamed;

/**
 * The tree of a track's parts shown in the tree screens; each node's data is an Entry naming the
 * overlay (a map item, a segment...) the node stands for.
 */
public class NodeTree {

    public static class Entry {
        public Object overlay;

        public Entry(Object overlay) {
            this.overlay = overlay;
        }
    }
}
