package unnamed;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.lifecycle.LifecycleOwner;

import com.pelsara.keyboardstate.keyBoardState.DisposeOnDestroyObserver;

import java.util.function.Consumer;

/**
 * Tells a screen when the soft keyboard opens (true: the map under it should stay still) and when
 * it closes (false). The visible part of the window shrinking by more than a sixth of the screen
 * counts as the keyboard. The listener is removed when the activity is destroyed.
 */
public class MapLockObserver {

    public static void observe(Activity activity, Consumer<Boolean> listener) {
        final View root = activity.findViewById(android.R.id.content);
        if (root == null) return;
        final boolean[] open = {false};
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> {
            Rect visible = new Rect();
            root.getWindowVisibleDisplayFrame(visible);
            int screen = root.getRootView().getHeight();
            boolean nowOpen = screen > 0 && screen - visible.height() > screen / 6;
            if (nowOpen != open[0]) {
                open[0] = nowOpen;
                listener.accept(nowOpen);
            }
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        if (activity instanceof LifecycleOwner) {
            DisposeOnDestroyObserver observer = new DisposeOnDestroyObserver();
            observer.lifecycleOwner = (LifecycleOwner) activity;
            observer.disposable = () -> root.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            observer.lifecycleOwner.getLifecycle().addObserver(observer);
        }
    }
}
