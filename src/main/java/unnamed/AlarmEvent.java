package unnamed;

/**
 * Posted when an alarm sound is due (for example on entering a climb while following a route).
 */
public class AlarmEvent extends BaseEvent {
    public static final Type TYPE = new Type();

    public interface Handler {
        void onAlarmEvent(AlarmEvent event);
    }

    public AlarmEvent() {
    }

    @Override
    public Type getType() {
        return TYPE;
    }

    @Override
    public void accept(Object handler) {
        ((Handler) handler).onAlarmEvent(this);
    }
}
