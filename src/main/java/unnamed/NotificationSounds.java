package unnamed;

import com.obdera.oruxmaps.utilidades.TTSService;

/**
 * Spoken announcements of the services (climb segments, alarms), through the text-to-speech
 * service.
 */
public class NotificationSounds {
    private static final NotificationSounds INSTANCE = new NotificationSounds();

    /**
     * A service that makes announcements.
     */
    public interface ChangeListener {
    }

    public static NotificationSounds getInstance() {
        return INSTANCE;
    }

    /** Mode 1 queues the text after what is being said. */
    public void speak(String text, int mode) {
        TTSService.getTTSService().play(text, mode);
    }
}
