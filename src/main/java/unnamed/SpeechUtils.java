package unnamed;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.RecognizerIntent;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsbeta.R;

import java.util.List;

/**
 * Voice input of the map screens: asks for the microphone (request 8788), runs the system speech
 * recognizer (request 8781) and shows what was understood.
 */
public final class SpeechUtils {

	public static final int REQUEST_PERMISSION = 8788;
	public static final int REQUEST_SPEECH = 8781;

	private SpeechUtils() {
	}

	/** Starts listening; without the microphone permission it is asked for first. */
	public static void toggleVoice(MiSherlockFragmentActivity activity, boolean partialResults) {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION);
			return;
		}
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, partialResults);
		try {
			activity.startActivityForResult(intent, REQUEST_SPEECH);
		} catch (ActivityNotFoundException e) {
			activity.safeToast(R.string.error, 3);
		}
	}

	/** Listens once the microphone permission was granted. */
	public static void onPermissionResult(MiSherlockFragmentActivity activity, int requestCode, int[] grantResults) {
		if (requestCode == REQUEST_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			toggleVoice(activity, false);
		}
	}

	/** Shows the best match of the recognizer. */
	public static void handleSpeechResults(MiSherlockFragmentActivity activity, List<String> results) {
		if (results != null && !results.isEmpty()) {
			activity.safeToast(results.get(0), 1);
		}
	}
}
