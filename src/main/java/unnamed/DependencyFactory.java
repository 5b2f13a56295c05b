package unnamed;

/**
 * Provides a Cache from CacheModule through one shared factory instance; a null from CacheModule
 * is rejected by Preconditions.checkNotNull with the given message instead of being returned.
 */
public final class DependencyFactory implements Factory {
  @Override
  public Cache get() {
    return provideNonNull();
  }

  public static DependencyFactory create() {
    return InstanceHolder.getInstance();
  }

  public static Cache provideNonNull() {
    return (Cache) Preconditions.checkNotNull(CacheModule.provideCache(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public abstract static class InstanceHolder {
    public static final DependencyFactory INSTANCE = new DependencyFactory();

    public static DependencyFactory getInstance() {
      return INSTANCE;
    }
  }
}
