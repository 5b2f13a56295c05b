package unnamed;

/**
 * Settings of a tile loader: its name, the zoom levels it serves, how long tiles stay fresh
 * and how many threads load them.
 */
public class Settings2 {

    private final String name;
    private final int minLevel;
    private final int maxLevel;
    private final long maxAge;
    private final int maxThreads;

    public Settings2(String name, int minLevel, int maxLevel, long maxAge, int maxThreads) {
        this.name = name;
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
        this.maxAge = maxAge;
        this.maxThreads = maxThreads;
    }

    public String getName() {
        return name;
    }

    public int getMinLevel() {
        return minLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public long getMaxAge() {
        return maxAge;
    }

    public int getMaxThreads() {
        return maxThreads;
    }
}
