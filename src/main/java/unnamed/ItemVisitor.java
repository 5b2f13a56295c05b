package unnamed;

/**
 * Callback that receives single objects.
 */
public interface ItemVisitor {
  /**
   * Visit a single object.
   *
   * @param object The object.
   */
  void dispatch(VisitedObject object);
}
