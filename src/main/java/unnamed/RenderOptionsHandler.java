package unnamed;

import java.util.List;

/**
 * A tile provider whose drawing options (style items, render options) can be set.
 */
public interface RenderOptionsHandler {

    void setItems(List items);

    void setRenderOptions(Callback callback);
}
