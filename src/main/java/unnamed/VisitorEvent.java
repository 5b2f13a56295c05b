/*
 * Event carrying a MapOverlayItem. accept casts its argument to EventVisitor and passes this event
 * to its handle method, and every instance returns the shared TYPE.
 */
package unnamed;

public class VisitorEvent extends BaseEvent
{
  public static final Type TYPE = new Type();
  public final MapOverlayItem visitor;

  public VisitorEvent(MapOverlayItem visitor)
  {
    this.visitor = visitor;
  }

  @Override
  public void accept(Object event)
  {
    this.visit((EventVisitor) event);
  }

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public void visit(EventVisitor visitor)
  {
    visitor.handle(this);
  }
}
