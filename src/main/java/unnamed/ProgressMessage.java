package unnamed;

/**
 * A start-up progress text, posted on the event bus; listeners register under TYPE.
 */
public class ProgressMessage extends BaseEvent {
    public static final Type TYPE = new Type();

    public final String text;

    public ProgressMessage(String text) {
        this.text = text;
    }

    @Override
    public Type getType() {
        return TYPE;
    }

    @Override
    public void accept(Object handler) {
        ((ProgressMessageListener) handler).onProgress(this);
    }
}
