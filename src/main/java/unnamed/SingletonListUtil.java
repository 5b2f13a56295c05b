package unnamed;

import java.util.List;

/**
 * Class to construct lists with one element.
 */
public abstract class SingletonListUtil {

    public static List singletonList(Object object) {
        return ListUtils.listOf(new Object[]{object});
    }
}
