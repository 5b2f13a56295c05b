package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.Toast;

/**
 * Toasts of the five kinds the app shows (info, warning, error, success and normal), each tinted
 * with its own colour. With the queue off, a new toast cancels the one still on screen.
 */
public final class ToastMaker {

	public static final int INFO_COLOR = 0xFF1565C0;
	public static final int WARNING_COLOR = 0xFFF9A825;
	public static final int ERROR_COLOR = 0xFFC62828;
	public static final int SUCCESS_COLOR = 0xFF2E7D32;

	public static boolean allowQueue = true;
	public static Toast last;

	public static Toast info(Context context, CharSequence text, int duration) {
		return make(context, text, duration, INFO_COLOR);
	}

	public static Toast warning(Context context, CharSequence text, int duration) {
		return make(context, text, duration, WARNING_COLOR);
	}

	public static Toast error(Context context, CharSequence text, int duration) {
		return make(context, text, duration, ERROR_COLOR);
	}

	public static Toast success(Context context, CharSequence text, int duration) {
		return make(context, text, duration, SUCCESS_COLOR);
	}

	public static Toast normal(Context context, CharSequence text, int duration) {
		return make(context, text, duration, Color.TRANSPARENT);
	}

	public static synchronized Toast make(Context context, CharSequence text, int duration, int tint) {
		if (!allowQueue && last != null) {
			last.cancel();
		}
		Toast toast = Toast.makeText(context, text, duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		View view = toast.getView();
		if (view != null && tint != Color.TRANSPARENT && view.getBackground() != null) {
			view.getBackground().setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
		last = toast;
		return toast;
	}

	/** Settings of the toasts, applied to all of them. */
	public static final class Builder {
		private static final Builder INSTANCE = new Builder();
		private boolean queue = true;

		public static Builder getInstance() {
			return INSTANCE;
		}

		public Builder allowQueue(boolean allow) {
			queue = allow;
			return this;
		}

		public void apply() {
			allowQueue = queue;
		}
	}
}
