package unnamed;

/**
 * Mutable boolean that lambdas and callbacks can set; callers name it value, enabled or flag by use.
 */
public final class FlagHolder {
    public boolean value;
    public boolean enabled;
    public boolean flag;

    public FlagHolder() {
    }

    public FlagHolder(boolean value) {
        this.value = value;
    }
}
