package com.obdera.oruxmaps.utilidades;

import android.media.AudioManager;
import android.view.Display;

/** Calls into the system that depend on the Android version. */
public class VersionWrapper {

	/** Asks for the audio focus for a short sound on the stream; other sounds lower meanwhile. */
	public static void requestAudioFocus(AudioManager am, int streamType) {
		am.requestAudioFocus(null, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
	}

	public static void releaseAudioFocus(AudioManager am) {
		am.abandonAudioFocus(null);
	}

	/** The display's rotation from its natural orientation, in degrees (0, 90, 180, 270). */
	public static int displayRotation(Display d) {
		return d.getRotation() * 90;
	}
}
