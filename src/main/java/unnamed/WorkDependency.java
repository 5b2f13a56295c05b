/*
 * Immutable pair of two string ids, workSpecId and prerequisiteId, each passed to
 * Intrinsics.checkNotNullParameter under its own name before being stored.
 */
package unnamed;

public final class WorkDependency {

    public final String workSpecId;
    public final String prerequisiteId;

    public WorkDependency(String workSpecId, String prerequisiteId) {
        Intrinsics.checkNotNullParameter(workSpecId, "workSpecId");
        Intrinsics.checkNotNullParameter(prerequisiteId, "prerequisiteId");
        this.workSpecId = workSpecId;
        this.prerequisiteId = prerequisiteId;
    }

    public final String getPrerequisiteId() {
        return prerequisiteId;
    }

    public final String getWorkSpecId() {
        return workSpecId;
    }
}
