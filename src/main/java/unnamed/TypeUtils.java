package unnamed;

/**
 * Casts that give null instead of failing when the object is not of the class.
 */
public class TypeUtils {

    public static <T> T asClass(Object object, Class<T> cls) {
        return cls.isInstance(object) ? cls.cast(object) : null;
    }

    public static <T> T cast(Object object, Class<T> cls) {
        return asClass(object, cls);
    }
}
