/*
 * Turns Android gesture-detector callbacks into handleGesture calls on one GestureHandler, passing
 * a state constant and the event wrapped in a single reused MotionEventWrapper. A moved flag is
 * cleared on each down event and set when a double-tap event is a move, and a long press is
 * dropped while that flag is set. Fling, scroll and single-tap-up callbacks return false, so the
 * detector treats them as not consumed.
 */
package unnamed;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class MapGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
	public final GestureHandler listener;
	public final MotionEventWrapper gestureState = new MotionEventWrapper();

	public boolean moved;

	public MapGestureListener(GestureHandler listener) {
		this.listener = listener;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return listener.handleGesture(StateConstants.DOUBLE_TAP, gestureState.wrap(e));
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		// Only the most recent double-tap event counts: a later non-move event clears the flag
		// again.
		if (e.getActionMasked() == MotionEvent.ACTION_MOVE)
			moved = true;
		else
			moved = false;
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Resets the flag at the start of each gesture, so a move from an earlier gesture cannot
		// suppress this gesture's long press.
		moved = false;
		return listener.handleGesture(StateConstants.PRESS, gestureState.wrap(e));
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if (moved)
			return;
		listener.handleGesture(StateConstants.LONG_PRESS, gestureState.wrap(e));
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return listener.handleGesture(StateConstants.TAP, gestureState.wrap(e));
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
