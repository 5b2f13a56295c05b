package unnamed;

/**
 * A form field that can be marked as needing a value before the form is accepted.
 */
public interface Requirable {
    void setIsRequired(boolean required);
}
