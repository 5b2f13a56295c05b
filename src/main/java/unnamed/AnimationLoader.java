/*
 * Turns an animation resource id into an Animation object, delegating to Android's AnimationUtils
 * with the given context.
 */
package unnamed;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/** Loads an animation resource. */
public class AnimationLoader {

	public static Animation load(Context context, int resId) {
		return AnimationUtils.loadAnimation(context, resId);
	}
}
