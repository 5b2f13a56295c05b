package unnamed;

/**
 * Posted when settings that change how data is shown (units, colours) were applied; charts and
 * panels lay themselves out again. Listeners are {@link SettingsListener}s.
 */
public class SettingsEvent extends BaseEvent {
    public static final Type TYPE = new Type();

    public SettingsEvent() {
    }

    @Override
    public Type getType() {
        return TYPE;
    }

    @Override
    public void accept(Object handler) {
        ((SettingsListener) handler).onSettingsChanged(this);
    }
}
