package unnamed;

/** An AIS message read from the NMEA stream (!AIVDM), or from the own ship (!AIVDO). */
public class AisMessageEvent extends BaseEvent {

	/** Listener of AisMessageEvent. */
	public interface Handler {
		void onAisMessage(AisMessageEvent event);
	}

	public static final Type TOPIC = new Type();

	public final NmeaParser.NmeaSentence message;
	public final boolean own;

	public AisMessageEvent(NmeaParser.NmeaSentence message, boolean own) {
		this.message = message;
		this.own = own;
	}

	@Override
	public Type getType() {
		return TOPIC;
	}

	@Override
	public void accept(Object handler) {
		((Handler) handler).onAisMessage(this);
	}
}
