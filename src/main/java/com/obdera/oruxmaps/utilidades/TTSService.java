package com.obdera.oruxmaps.utilidades;

import android.speech.tts.TextToSpeech;

import com.obdera.oruxmaps.Aplicacion;

import java.util.Locale;

/**
 * Speaks texts with the device's text-to-speech engine, in the app's language. Texts asked for
 * before the engine is ready are dropped. Mode 1 queues after what is being spoken, other modes
 * interrupt it.
 */
public class TTSService {
    private static TTSService instance;

    public TextToSpeech tts;
    public boolean ready;

    public static synchronized TTSService getTTSService() {
        if (instance == null) {
            instance = new TTSService();
            instance.onCreate();
        }
        return instance;
    }

    public void onCreate() {
        if (tts != null) return;
        tts = new TextToSpeech(Aplicacion.instance, status -> {
            ready = status == TextToSpeech.SUCCESS;
            if (ready) tts.setLanguage(Locale.getDefault());
        });
    }

    public void play(String text, int mode) {
        if (!ready || tts == null || text == null) return;
        tts.speak(text, mode == 1 ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, null, String.valueOf(text.hashCode()));
    }

    public void onDestroy() {
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        ready = false;
        synchronized (TTSService.class) {
            if (instance == this) instance = null;
        }
    }
}
