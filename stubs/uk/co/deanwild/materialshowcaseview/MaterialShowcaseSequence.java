// Stand-in for MaterialShowcaseView (uk.co.deanwild.materialshowcaseview): a guided tour,
// MaterialShowcaseSequence. setConfig(config) sets the look, b(view, text, next, dismiss) and
// c(view, title, text, next, dismiss) add a step, addSequenceItem(step) adds a ready step, e()
// gives the last step added, h(...) is told when the tour ends, setOnItemShownListener(...) when a
// step shows, start() starts it. Steps show one after another; dismiss ends the tour.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {

    public interface OnFinishedListener {
        void onFinished();
    }

    public interface OnShownListener {
        void onShown(MaterialShowcaseView view, int position);
    }

    public final Activity activity;
    public final List<MaterialShowcaseView> items = new ArrayList<>();
    public ShowcaseConfig config = new ShowcaseConfig();
    public OnFinishedListener finishedListener;
    public final List<OnShownListener> shownListeners = new ArrayList<>();
    public int current = -1;

    public MaterialShowcaseSequence(Activity activity) {
        this.activity = activity;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence b(View target, String content, String next, String dismiss) {
        return c(target, null, content, next, dismiss);
    }

    public MaterialShowcaseSequence c(View target, String title, String content, String next, String dismiss) {
        return addSequenceItem(new MaterialShowcaseView(activity, target, title, content, next, dismiss, false));
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView item) {
        items.add(item);
        return this;
    }

    public MaterialShowcaseView e() {
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    public void h(OnFinishedListener listener) {
        this.finishedListener = listener;
    }

    public void setOnItemShownListener(OnShownListener listener) {
        // Each call adds one more listener, and every listener is told when a step shows. In the
        // library's sequence, a new listener replaces the one set before.
        shownListeners.add(listener);
    }

    public void start() {
        current = -1;
        // Only the first step waits for config.delay, and each later step shows as soon as the one
        // before it closes. In the library's sequence, every step waits its configured delay.
        new Handler(Looper.getMainLooper()).postDelayed(this::showNext, config.delay);
    }

    public void showNext() {
        current++;
        if (current >= items.size() || activity.isFinishing()) {
            finish();
            return;
        }
        MaterialShowcaseView item = items.get(current);
        item.setConfig(config);
        item.listener = new MaterialShowcaseView.Listener() {
            @Override
            public void onNext(MaterialShowcaseView view) {
                view.removeFromParent();
                showNext();
            }

            @Override
            public void onDismiss(MaterialShowcaseView view) {
                view.removeFromParent();
                current = items.size();
                finish();
            }
        };
        item.show(activity);
        for (OnShownListener l : shownListeners) {
            l.onShown(item, current);
        }
    }

    public void finish() {
        if (finishedListener != null) {
            OnFinishedListener l = finishedListener;
            finishedListener = null;
            l.onFinished();
        }
    }
}
