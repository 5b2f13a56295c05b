package unnamed;

public class ThemedContext {
}
