package unnamed;

/**
 * <p>
 * The Stub class that supplies no projection result.
 * </p>
 **/

public abstract class ProjectionStubs
{
  /** Supply no ProjectionResult.
   *
   * @return always null.
   */
  public static final ProjectionResult emptyProjection()
  {
    // The cast has no runtime effect, and callers must handle the null.
    return (ProjectionResult) null;
  }
}
