package unnamed;

/**
 * "Something shown changed, redraw": posted after overlays, waypoints or routes change. All the
 * names below are the one type, so every subscriber gets every AppEvent.
 */
public class AppEvent extends BaseEvent {

	public static final Type TYPE = new Type();
	public static final Type MAP_REFRESH = TYPE;
	public static final Type REDRAW = TYPE;
	public static final Type REFRESH = TYPE;
	public static final Type WAYPOINTS_CHANGED = TYPE;
	public static final Type EVENT_ON_GPS_DATA = TYPE;

	public final int kind;

	public AppEvent(int kind) {
		this.kind = kind;
	}

	@Override
	public Type getType() {
		return TYPE;
	}

	@Override
	public void accept(Object handler) {
		((AppEventListener) handler).onAppEvent(this);
	}
}
