package unnamed;

import java.util.List;

/**
 * A stored map object (track, route) with a description and media: a Feature2 whose media calls
 * are named getMediaItems/addMediaItem, and which tells whether it is saved in the database.
 */
public interface Annotated extends Feature2 {

    List<MediaItem> getMediaItems();

    void addMediaItem(MediaItem item);

    boolean isPersisted();

    @Override
    default List<MediaItem> getItems() {
        return getMediaItems();
    }

    @Override
    default void addItem(MediaItem item) {
        addMediaItem(item);
    }
}
