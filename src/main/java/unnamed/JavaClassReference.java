/*
 * Pairs a Java Class with a module name and rejects null for either one through Intrinsics checks.
 */
package unnamed;

public final class JavaClassReference implements JavaClassContainer {
    public final Class jClass;
    public final String moduleName;

    public JavaClassReference(Class jClass, String moduleName) {
        Intrinsics.checkNotNullParameter(jClass, "jClass");
        Intrinsics.checkNotNullParameter(moduleName, "moduleName");
        this.jClass = jClass;
        this.moduleName = moduleName;
    }

    @Override
    public Class getJavaClass() {
        return jClass;
    }

    /**
     * Equality and hashCode use only the wrapped class, so two references to the same class with
     * different module names are equal and land in the same hash bucket.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof JavaClassReference && Intrinsics.areEqual(getJavaClass(), ((JavaClassReference) other).getJavaClass());
    }

    @Override
    public int hashCode() {
        return getJavaClass().hashCode();
    }

    @Override
    public String toString() {
        return getJavaClass().toString() + " (Kotlin reflection is not available)";
    }
}
