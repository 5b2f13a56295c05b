// Stand-in for MaterialShowcaseView (uk.co.deanwild.materialshowcaseview): one step of a guided
// tour. Laid over the activity, it darkens the screen except around the target view (a circle, or
// a rounded rectangle) and shows a title, a text and two buttons: next (go on) and dismiss (end
// the tour).
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {

    public interface Listener {
        void onNext(MaterialShowcaseView view);

        void onDismiss(MaterialShowcaseView view);
    }

    public final View target;
    public final boolean rounded;
    public final Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Rect targetRect = new Rect();
    public final int[] location = new int[2];
    public ShowcaseConfig config = new ShowcaseConfig();
    public final TextView titleView;
    public final TextView contentView;
    public final Button nextButton;
    public final Button dismissButton;
    public Listener listener;

    public MaterialShowcaseView(Context context, View target, String title, String content, String next, String dismiss, boolean rounded) {
        super(context);
        this.target = target;
        this.rounded = rounded;
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setClickable(true);
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        titleView = new TextView(context);
        titleView.setTextSize(20);
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
        contentView = new TextView(context);
        contentView.setText(content);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        nextButton = new Button(context);
        nextButton.setText(next);
        nextButton.setVisibility(TextUtils.isEmpty(next) ? GONE : VISIBLE);
        nextButton.setOnClickListener(v -> {
            if (listener != null) listener.onNext(this);
        });
        dismissButton = new Button(context);
        dismissButton.setText(dismiss);
        dismissButton.setVisibility(TextUtils.isEmpty(dismiss) ? GONE : VISIBLE);
        dismissButton.setOnClickListener(v -> {
            if (listener != null) listener.onDismiss(this);
        });
        buttons.addView(dismissButton);
        buttons.addView(nextButton);
        box.addView(titleView);
        box.addView(contentView);
        box.addView(buttons);
        addView(box, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * Only the text colours are copied from the config here. The library's view also takes its
     * delay, shape and fade settings from the config.
     */
    public void setConfig(ShowcaseConfig config) {
        this.config = config;
        titleView.setTextColor(config.contentTextColor);
        contentView.setTextColor(config.contentTextColor);
        nextButton.setTextColor(config.dismissTextColor);
        dismissButton.setTextColor(config.dismissTextColor);
    }

    /** Lays the step over the activity; the text box goes to the half of the screen the target is not in. */
    public void show(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The step appears at once, with no delay and no fade-in. The library's view first waits
        // its configured delay and then fades in.
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (target != null && target.getHeight() > 0) {
            target.getLocationInWindow(location);
            boolean targetLow = location[1] + target.getHeight() / 2 > decor.getHeight() / 2;
            ((LayoutParams) getChildAt(0).getLayoutParams()).gravity = targetLow ? Gravity.TOP : Gravity.BOTTOM;
        }
    }

    public void dismissAnimated() {
        animate().alpha(0f).setDuration(200).withEndAction(this::removeFromParent).start();
    }

    public void removeFromParent() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(config.maskColor);
        if (target == null || target.getWidth() == 0) return;
        target.getLocationInWindow(location);
        int[] own = new int[2];
        getLocationInWindow(own);
        targetRect.set(location[0] - own[0], location[1] - own[1],
                location[0] - own[0] + target.getWidth(), location[1] - own[1] + target.getHeight());
        if (rounded) {
            float r = 12 * getResources().getDisplayMetrics().density;
            canvas.drawRoundRect(new RectF(targetRect), r, r, eraser);
        } else {
            float radius = (float) Math.hypot(targetRect.width(), targetRect.height()) / 2f;
            canvas.drawCircle(targetRect.exactCenterX(), targetRect.exactCenterY(), radius, eraser);
        }
    }
}
