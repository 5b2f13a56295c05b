package unnamed;

/**
 * The handle of a running task; a() cancels it.
 */
public interface th2 {
    void a();
}
