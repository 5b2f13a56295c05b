/*
 * Abstract type that extends ObjectBase and adds no members of its own.
 */
package unnamed;

public abstract class BaseHolder extends ObjectBase {}
