/*
 * Abstract request type; its builder ignores the timeout and build returns null.
 */
package unnamed;

public abstract class AbstractRequest
{
    public static class Builder
    {
        public Builder setTimeout(long i_lTimeoutMs)
        {
            return this;
        }

        public AbstractRequest build()
        {
            return null;
        }
    }
}
