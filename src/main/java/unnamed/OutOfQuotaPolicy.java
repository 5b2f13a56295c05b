/*
 * Two out-of-quota policies; allPolicies builds a new array holding both, in declaration order, on
 * every call.
 */
package unnamed;

public enum OutOfQuotaPolicy {
    RUN_AS_NON_EXPEDITED_WORK_REQUEST,

    DROP_WORK_REQUEST;

    public static final OutOfQuotaPolicy[] allPolicies() {
        return new OutOfQuotaPolicy[]{
                RUN_AS_NON_EXPEDITED_WORK_REQUEST,
                DROP_WORK_REQUEST,
        };
    }
}
