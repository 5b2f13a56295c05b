package unnamed;

public class RedirectResolver {
}
