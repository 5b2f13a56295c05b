/*
 * Returns the coroutine scope stored on the attributes under a fixed key, creating it on first
 * use.
 */
package unnamed;

public abstract class ViewModelScopeKt {

    public static final Scope getViewModelScope(Attributes2 attributes) {
        Scope scope = (Scope) attributes.getTag(
                "androidx.lifecycle.ViewModelCoroutineScope.JOB_KEY");
        if (scope != null) {
            return scope;
        }
        // The new scope pairs a supervisor job with the immediate main dispatcher. The method
        // returns whatever setTagIfAbsent gives back, not the scope built here.
        Object result = attributes.setTagIfAbsent(
                "androidx.lifecycle.ViewModelCoroutineScope.JOB_KEY",
                new CloseableScope(
                        JobFactory.supervisorJobDefault(null, 1, null).plus(DispatcherProvider.main().immediate())
                )
        );
        return (Scope) result;
    }
}
