/*
 * Immutable value carrying an optional cache policy, built with the nested Builder. DEFAULT is
 * created once from a fresh builder, so its policy is null.
 */
package unnamed;

/**
 * Options for decoding resources.
 * Singleton constant {@link DecodeOptions#DEFAULT}
 */


public final class DecodeOptions {

  public final static DecodeOptions DEFAULT = builder().build();

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    /**
     * Stays null unless setCachePolicy is called before build.
     */
    public CachePolicy cachePolicy = null;

    public Builder setCachePolicy(CachePolicy policy) {
      this.cachePolicy = policy;
      return this;
    }

    public DecodeOptions build() {
      return new DecodeOptions(cachePolicy);
    }

  }

  public final CachePolicy cachePolicy;

  public DecodeOptions(CachePolicy cachePolicy) {
    this.cachePolicy = cachePolicy;
  }

  public CachePolicy getCachePolicy() {
    return cachePolicy;
  }

}
