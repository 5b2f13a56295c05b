package unnamed;

import android.speech.tts.TextToSpeech;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.List;

/**
 * Speaks short messages with the system's text-to-speech engine, started on first use. Messages
 * given before the engine is ready are spoken once it is.
 */
public class TtsSpeaker {
    public static TtsSpeaker instance;

    /** Implemented by the loggers whose readings are spoken. */
    public interface ChangeListener {
    }

    public TextToSpeech tts;
    public boolean ready;
    public final List<String> pending = new ArrayList<>();

    public static synchronized TtsSpeaker getInstance() {
        if (instance == null) {
            instance = new TtsSpeaker();
        }
        return instance;
    }

    /**
     * Speaks text; mode 1 queues it after what is being said, any other mode interrupts it.
     */
    public synchronized void speak(String text, int mode) {
        if (text == null || text.isEmpty()) return;
        if (tts == null) {
            tts = new TextToSpeech(Aplicacion.instance, status -> onInit(status));
        }
        if (!ready) {
            pending.add(text);
            return;
        }
        tts.speak(text, mode == 1 ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, null, String.valueOf(text.hashCode()));
    }

    public synchronized void onInit(int status) {
        ready = status == TextToSpeech.SUCCESS;
        if (ready) {
            if (Aplicacion.currentLocale != null) {
                tts.setLanguage(Aplicacion.currentLocale);
            }
            for (String text : pending) {
                tts.speak(text, TextToSpeech.QUEUE_ADD, null, String.valueOf(text.hashCode()));
            }
        } else if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        pending.clear();
    }

    /** Stops the engine; the next message starts it again. */
    public synchronized void shutdown() {
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        ready = false;
        pending.clear();
    }
}
