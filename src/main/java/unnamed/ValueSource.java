package unnamed;

public interface ValueSource {

    /**
     * Returns the source function.
     */
    Function getSource();

}
