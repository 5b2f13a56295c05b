package com.obdera.oruxmaps.utilidades;

import android.media.AudioManager;

/** Calls into the system that depend on the Android version. */
public class VersionWrapper {

	/** Asks for the audio focus for a short sound on the stream; other sounds lower meanwhile. */
	public static void requestAudioFocus(AudioManager am, int streamType) {
		am.requestAudioFocus(null, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
	}

	public static void releaseAudioFocus(AudioManager am) {
		am.abandonAudioFocus(null);
	}
}
