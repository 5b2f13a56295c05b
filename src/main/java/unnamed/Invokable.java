package unnamed;

/**
 * A function of one argument (Kotlin's Function1 as seen from Java): callbacks such as "a POI was
 * tapped" and completion handlers.
 */
public interface Invokable {
    Object invoke(Object arg);
}
