/*
 * Packs the arguments into an Object array, in the given order, and passes it to
 * CollectionUtils.asList.
 */
package unnamed;

import java.util.List;

public abstract class ListUtils {

    public static List listOf(Object initialOrientation, Object address, Object nino, Object returnType, Object timestamp, Object cerrarTrack) {
        return CollectionUtils.asList(new Object[]{initialOrientation,address,nino,returnType,timestamp,cerrarTrack});
    }

    /**
     * Returns the given elements, in order, through CollectionUtils.asList.
     */
    public static List listOf(Object[] elements) {
        return CollectionUtils.asList(elements);
    }


}
