/*
 * Predicate deciding whether an action object and integer referrer match.
 */
package unnamed;

public interface ItemMatcher {
    boolean matches(Object action, int referrer);
}
