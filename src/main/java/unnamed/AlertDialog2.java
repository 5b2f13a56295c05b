/*
 * Builds a themed modal dialog with a title, a message, two buttons and one state panel: error,
 * success, warning, custom image, input view or progress. It animates in when started and animates
 * out before it closes. The chained setters store each option in a field and apply it to the views
 * only once those views exist. onCreate inflates the layout, looks the views up and replays the
 * stored options, so most setters work before or after show. showState swaps the visible panel,
 * while cancel, the button clicks and dismissAnimated all run the modalOut animation, whose end
 * listener then calls the framework cancel or dismiss.
 */
package unnamed;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.developer.progressx.ProgressWheel;
import com.google.android.material.textfield.TextInputEditText;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.Objects;

/**
 * Also acts as the click listener for both buttons; onCreate registers it on each one.
 */
public class AlertDialog2 extends androidx.appcompat.app.AppCompatDialog implements View.OnClickListener {

    public final Context context;
    /**
     * Colour fields hold color resource ids resolved through ContextCompat.getColor, and 0 means
     * no override, so the layout's own colour is kept.
     */
    public int titleColor = 0;
    public int messageColor = 0;
    /**
     * Button text colours default to the platform white resource, and setConfirmText and
     * setCancelText apply them even when the caller never chose a colour.
     */
    public int confirmColor = android.R.color.white;
    public int cancelColor = android.R.color.white;
    public int iconTint = 0;
    public int titleGravity = Gravity.CENTER;
    /**
     * Sizes are in sp and spToPx converts them to pixels when they are applied; 0 keeps the size
     * defined in the layout.
     */
    public int messageTextSize = 0;
    public int titleTextSize = 0;
    public boolean selectableMessage;
    /**
     * View references stay null until onCreate, so every setter checks them and otherwise only
     * stores its value for onCreate to replay.
     */
    public View contentRoot;
    public TextView titleView;
    public TextView messageView;
    public ImageView customImage;
    public ImageView errorIcon;
    public ImageView successIcon;
    public AppCompatButton confirmButton;
    public AppCompatButton cancelButton;
    public FrameLayout successFrame;
    public FrameLayout errorFrame;
    public FrameLayout progressFrame;
    public FrameLayout warningFrame;
    public FrameLayout customViewContainer;
    public TextInputEditText inputField;
    public String titleFont, messageFont;
    public String title;
    public String hint;
    public String message;
    public String cancelText;
    public String confirmText;
    /**
     * Boxed so that null means unset; setMessage applies these only when both are non-null and
     * centres the text otherwise.
     */
    public Integer messageAlignment, messageGravity;
    public boolean htmlMessage;
    public boolean linkify;
    public boolean confirmVisible;
    public boolean cancelVisible;
    public Drawable icon;
    /**
     * Chooses how the modalOut end listener closes: true goes through the framework cancel, which
     * fires any cancel listener, and false goes through dismiss.
     */
    public boolean dismissing;
    /**
     * Set to true by updateTitleVisibility and updateMessageVisibility respectively.
     */
    public boolean titleSet;
    public boolean messageSet;


    public OnButtonClickListener confirmListener;
    public OnButtonClickListener cancelListener;
    public Drawable confirmBackground;
    public Drawable cancelBackground;

    /**
     * Panel code read by showState and animateStateIn: 0 plain, 1 error, 2 success, 3 warning, 4
     * custom image, 6 progress, 7 input view.
     */
    public int state;

    /**
     * When true, onCreate leaves the loading view's width as the layout defines it.
     */
    public final boolean hideLoading;
    public final ProgressWheelController progressController;

    public final AnimationSet modalIn;
    public final Animation fadeOut;
    public final AnimationSet errorXIn;
    public final Animation errorFrameIn;
    public final AnimationSet modalOut;

    public interface OnButtonClickListener {
        public void onButtonClick(AlertDialog2 sDialog);
    }

    public AlertDialog2(Context context, int state, boolean hideLoading) {
        // Uses the light style when the app config asks for a light theme and the dark style
        // otherwise.
        this(context, state, Aplicacion.instance.config.lightTheme ? 1 : 0, hideLoading);
    }

    public AlertDialog2(Context context, int state, int theme, boolean hideLoading) {
        super(context, theme == 1 ? com.obdera.oruxmapsbeta.R.style.alert_dialog_light : com.obdera.oruxmapsbeta.R.style.alert_dialog_dark);
        this.context = context;
        this.hideLoading = hideLoading;
        // The back key cancels, which animates out through the overridden cancel, but a touch
        // outside the dialog does not close it unless setCancelOnOutside changes this.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        progressController = new ProgressWheelController(context);

        this.state = state;
        // Each animation is loaded once per dialog and reused on every show, state change and
        // close.
        errorFrameIn = AnimationLoader.load(getContext(), com.obdera.oruxmapsbeta.R.anim.error_frame_in);
        errorXIn = (AnimationSet) AnimationLoader.load(getContext(), com.obdera.oruxmapsbeta.R.anim.error_x_in);
        modalIn = (AnimationSet) AnimationLoader.load(getContext(), com.obdera.oruxmapsbeta.R.anim.modal_in);
        modalOut = (AnimationSet) AnimationLoader.load(getContext(), com.obdera.oruxmapsbeta.R.anim.modal_out);

        // Throws at construction if the loader returned null, because the listener below must be
        // attached to this animation.
        Objects.requireNonNull(modalOut);
        modalOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Dialog content has been hidden, now cancel or dismiss the dialog
                getContentRoot(AlertDialog2.this).setVisibility(View.GONE);
                // Posts the real close so that it runs after this callback has returned, not while
                // the animation is still being dispatched.
                getContentRoot(AlertDialog2.this).post(this::finishAnimation);
            }

            public final void finishAnimation() {
                // Calls the superclass methods directly because this class overrides cancel to
                // start this very animation, so calling this.cancel here would loop.
                if (isDismissing(AlertDialog2.this)) {
                    AlertDialog2.super.cancel();
                } else {
                    AlertDialog2.super.dismiss();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Fades the dialog window out
        fadeOut = new Animation() {
            @Override
            public void applyTransformation(float interpolatedTime, Transformation transformation) {
                Objects.requireNonNull(getWindow());
                WindowManager.LayoutParams windowAttr = getWindow().getAttributes();
                // The window alpha falls linearly from 1 to 0; halfway through, interpolatedTime
                // 0.5 gives alpha 0.5.
                windowAttr.alpha = 1 - interpolatedTime;
                getWindow().setAttributes(windowAttr);
            }
        };

        // Runs for 120 ms. The view it is started on only drives the timing, because the
        // transformation changes the alpha of the whole window.
        fadeOut.setDuration(120);
    }

    /**
     * Scales sp by the display metrics and truncates the result; for example, 15 sp at a scale of
     * 2.5 is 37.5, which returns 37.
     */
    public static int spToPx(float sp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Static accessors that the anonymous modalOut listener uses to read the dialog's state.
     */
    public static boolean isDismissing(AlertDialog2 dialog) {
        return dialog.dismissing;
    }

    public static View getContentRoot(AlertDialog2 dialog) {
        return dialog.contentRoot;
    }

    /**
     * A null background is stored, but the button keeps whatever background it already has.
     */
    public final AlertDialog2 setConfirmBackground(Drawable background) {
        this.confirmBackground = background;
        if (confirmButton != null && background != null) {
            confirmButton.setBackground(confirmBackground);
        }
        return this;
    }

    /**
     * A listener replaces the default click behaviour, which is an animated dismiss, so it must
     * close the dialog itself if the dialog should close.
     */
    public AlertDialog2 setConfirmButton(String text, OnButtonClickListener onButtonClickListener) {
        setConfirmText(text);
        confirmListener = onButtonClickListener;
        return this;
    }

    /**
     * A non-null text also makes the button visible. Before onCreate the text is only stored and
     * is applied when onCreate replays it.
     */
    public AlertDialog2 setConfirmText(String text) {
        this.confirmText = text;
        if (confirmButton != null && confirmText != null) {
            setConfirmVisible(true);
            confirmButton.setText(confirmText);
            confirmButton.setTextColor(ContextCompat.getColor(context, confirmColor));
        }
        return this;
    }

    public AlertDialog2 setConfirmTextAndColor(String text, int textColor) {
        this.confirmText = text;
        this.confirmColor = textColor;
        // A colour id of 0 stores both values but leaves the button unchanged.
        if (confirmButton != null && confirmText != null && confirmColor != 0) {
            setConfirmVisible(true);
            confirmButton.setText(confirmText);
            confirmButton.setTextColor(ContextCompat.getColor(context, confirmColor));
        }
        return this;
    }

    /**
     * Size, colour and alignment are applied before the text. htmlMessage and linkify must already
     * be set for this call to honour them, because their setters only store a flag.
     */
    public AlertDialog2 setMessage(String message) {
        this.message = message;
        if (messageView != null && message != null) {
            if (messageTextSize != 0)
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, spToPx(messageTextSize, getContext()));

            if (messageColor != 0)
                messageView.setTextColor(ContextCompat.getColor(context, messageColor));

            // Unless both are set through setMessageAlignment, the text is put back to centred,
            // even if it was aligned differently before.
            if (messageAlignment != null && messageGravity != null) {
                messageView.setTextAlignment(messageAlignment);
                messageView.setGravity(messageGravity);
            }
            else {
                messageView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                messageView.setGravity(Gravity.CENTER);
            }
            if (htmlMessage) {
                messageView.setText(Html.fromHtml(this.message, Html.FROM_HTML_MODE_LEGACY));
            } else {
                messageView.setText(this.message);
            }
            // Showing the view also applies linkify; a null message hides the view instead.
            updateMessageVisibility(true);
        } else {
            updateMessageVisibility(false);
        }
        return this;
    }

    /**
     * Selection is only ever switched on, never off, and only once the view exists; onCreate
     * replays this call with the stored flag.
     */
    public AlertDialog2 setMessageSelectable(String message, boolean selectable) {
        this.selectableMessage = selectable;
        if (selectable && messageView != null) {
            messageView.setTextIsSelectable(true);
        }
        return setMessage(message);
    }

    /**
     * Only stores the values, which take effect on the next setMessage, including the one made by
     * onCreate.
     */
    public AlertDialog2 setMessageAlignment(int alignment, int gravity) {
        messageAlignment = alignment;
        messageGravity = gravity;
        return this;
    }

    /**
     * The value is not stored, so this only has an effect after onCreate; text beyond maxLines
     * ends in an ellipsis.
     */
    public void setMessageMaxLines(int maxLines) {
        if (messageView != null) {
            messageView.setMaxLines(maxLines);
            messageView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    /**
     * Shows the image only for a non-null drawable, and a null one leaves the view as it was;
     * showState reapplies the stored drawable in state 4.
     */
    public final AlertDialog2 setCustomImage(Drawable icon) {
        this.icon = icon;
        if (customImage != null && icon != null) {
            customImage.setVisibility(View.VISIBLE);
            customImage.setImageDrawable(this.icon);
        }
        return this;
    }

    /**
     * Takes a colour resource id; SRC_IN repaints each visible pixel of the image in that colour
     * and keeps its alpha.
     */
    public final AlertDialog2 setIconTint(int color) {
        this.iconTint = color;
        if (customImage != null && color != 0) {
            customImage.setColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.SRC_IN);
        }
        return this;
    }

    /**
     * Only records the flag, so call it before setMessage or before the dialog is shown.
     */
    public void setHtmlMessage(boolean html) {
        htmlMessage = html;
    }

    public AlertDialog2 setHint(String hint) {
        this.hint = hint;
        if (inputField != null && hint != null) {
            inputField.setHint(hint);
        }
        return this;
    }

    public void setLinkify(boolean linkify) {
        this.linkify = linkify;
    }

    /**
     * A null title hides the title view; the size and colour overrides are applied before the
     * text.
     */
    public AlertDialog2 setTitle(String title) {
        this.title = title;
        if (titleView != null && title != null) {

            updateTitleVisibility(true);
            if (titleTextSize != 0)
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, spToPx(titleTextSize, getContext()));

            if (titleColor != 0)
                titleView.setTextColor(ContextCompat.getColor(context, titleColor));

            titleView.setText(this.title);
        } else {
            updateTitleVisibility(false);
        }
        return this;
    }

    public AlertDialog2 setTitleGravity(int gravity) {
        this.titleGravity = gravity;
        if (titleView != null) {
            // Replaces the title's layout params with fresh wrap-content params that carry only
            // the gravity, so margins or weights from the layout are lost.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = gravity;
            titleView.setLayoutParams(params);
        }
        return this;
    }

    public AlertDialog2 setCancelVisible(boolean visible) {
        cancelVisible = visible;
        if (cancelButton != null) {
            cancelButton.setVisibility(cancelVisible ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    public AlertDialog2 setConfirmVisible(boolean visible) {
        confirmVisible = visible;
        if (confirmButton != null) {
            confirmButton.setVisibility(confirmVisible ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    /**
     * When linkify is on, this sets LinkMovementMethod so links in the message react to taps; it
     * never removes the method again.
     */
    public final void updateMessageVisibility(boolean  visible) {
        messageSet = true;
        if (messageView != null) {
            messageView.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (linkify) {
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    public final void showCustomView() {
        if (customViewContainer != null) {
            customViewContainer.setVisibility(View.VISIBLE);
            focusInput();
        }
    }
    /**
     * Needs inputField, which exists only after onCreate; showCustomView reaches this only when
     * the container was found.
     */
    public final void focusInput() {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (!inputField.hasFocus()) {
            inputField.requestFocus();
        }

        // Posting moves the keyboard request to a later turn of the UI thread's queue, after the
        // focus request; SHOW_IMPLICIT asks for the keyboard without forcing it.
        inputField.post(() -> showSoftInput(imm));
    }

    public final void updateTitleVisibility(boolean  visible) {
        titleSet = true;
        if (titleView != null) {
            titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
            // this is ensure the autolink in title
            titleView.setAutoLinkMask(Linkify.ALL);
        }
    }

    /**
     * Back presses and any other cancel request animate out first; dismissing is set to true so
     * that the animation's end calls the framework cancel.
     */
    @Override
    public void cancel() {
        dismissWithAnimation(true);
    }

    /**
     * With skipAnimations false, every panel is hidden and the chosen one is then animated in.
     * onCreate passes true, which keeps the layout's initial visibility and leaves the animation
     * to onStart. Codes without a case, such as 5, show no panel, and before onCreate only the
     * code is stored.
     */
    public final void showState(int state, boolean skipAnimations) {
        this.state = state;
        if (contentRoot != null) {
            if (!skipAnimations) {
                resetViews();
            }
            switch (this.state) {
                case 0:
                    setConfirmBackground(confirmBackground);
                    break;

                case 1: // error
                    errorFrame.setVisibility(View.VISIBLE);
                    setConfirmBackground(confirmBackground);
                    break;

                case 2: // success
                    successFrame.setVisibility(View.VISIBLE);
                    setConfirmBackground(confirmBackground);
                    break;
                case 3: // warning
                    warningFrame.setVisibility(View.VISIBLE);
                    setConfirmBackground(confirmBackground);
                    break;
                case 4: // custom image
                    setCustomImage(icon);
                    setIconTint(iconTint);
                    setConfirmBackground(confirmBackground);
                    break;
                case 7: // custom view with input
                    showCustomView();
                    setConfirmBackground(confirmBackground);
                    break;
                case 6: // progress
                    progressFrame.setVisibility(View.VISIBLE);
                    // Progress hides the confirm button; resetViews makes it visible again on the
                    // next animated state change.
                    confirmButton.setVisibility(View.GONE);
                    setConfirmBackground(confirmBackground);
                    break;
            }
            if (!skipAnimations) {
                animateStateIn();
            }
        }
    }
    /**
     * Each button runs its listener if one is set and otherwise animates the dialog closed through
     * dismiss.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cancel_button) {
            if (cancelListener != null) {
                cancelListener.onButtonClick(this);
            } else {
                // default behavior
                dismissAnimated();
            }
        } else if (view.getId() == R.id.custom_confirm_button) {
            if (confirmListener != null) {
                confirmListener.onButtonClick(this);
            } else {
                // default behavior
                dismissAnimated();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_dialog);

        // Caps the loading view's width at 320 dp and at 90% of the shorter screen side. For
        // example, a 1080x1920 screen at density 3 gives min(960, 972) = 960 px.
        if(!hideLoading) {
            View loading = findViewById(R.id.loading);
            if (loading != null) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                ((WindowManager) Aplicacion.instance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
                ViewGroup.LayoutParams params = loading.getLayoutParams();
                int maxSize = (int) (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * .9f);
                int maxAdjSize = (int) (320 * Aplicacion.instance.config.density);
                params.width = Math.min(maxAdjSize, maxSize);
                loading.setLayoutParams(params);
            }
        }
        Objects.requireNonNull(getWindow());
        // The window's content frame is the view that modalIn and modalOut animate.
        contentRoot = getWindow().getDecorView().findViewById(android.R.id.content);
        titleView = findViewById(R.id.title_text);
        messageView = findViewById(R.id.content_text);
        errorFrame = findViewById(R.id.error_frame);
        // The error and success icons are looked up inside their own frames.
        errorIcon = errorFrame.findViewById(R.id.error_x);
        inputField = findViewById(R.id.edit_text);
        successFrame = findViewById(R.id.success_frame);
        progressFrame = findViewById(R.id.progress_dialog);

        successIcon = successFrame.findViewById(R.id.success_x);
        customImage = findViewById(R.id.custom_image);
        warningFrame = findViewById(R.id.warning_frame);
        customViewContainer = findViewById(R.id.custom_view_container);


        // The progress wheel is handed to the controller only now, because the layout did not
        // exist before.
        progressController.setProgressWheel((ProgressWheel) findViewById(R.id.progressWheel));
        confirmButton = findViewById(R.id.custom_confirm_button);
        cancelButton = findViewById(R.id.cancel_button);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Set all pre-set attributes
        setTitle(title);
        // Replays the options stored before creation, because the setters can now reach their
        // views.
        setTitleGravity(titleGravity);
        setTitleFont(titleFont);
        setMessageFont(messageFont);
        setMessageSelectable(message, selectableMessage);
        setCancelText(cancelText);
        // Sets the cancel text again with the stored colour; this second call changes nothing when
        // that colour id is 0.
        setCancelTextAndColor(cancelText, cancelColor);
        setConfirmText(confirmText);
        setConfirmTextAndColor(confirmText, confirmColor);
        setConfirmBackground(confirmBackground);
        setCancelBackground(cancelBackground);
        // Runs after the buttons are set up so the progress state can still hide the confirm
        // button, and passes true so that onStart does the animating.
        showState(state, true);
        setHint(hint);
    }

    @Override
    public boolean onSearchRequested() {
        // Don't allow SearchManager to open while this dialog is active
        return false;
    }

    @Override
    public void onStart() {
        // Runs on every show, so a dialog that is shown again animates in again.
        super.onStart();
        contentRoot.startAnimation(modalIn);
        animateStateIn();
    }

    /**
     * The font is an asset path and is not stored here, so this call needs the view from onCreate;
     * onCreate applies titleFont and messageFont instead.
     */
    public final AlertDialog2 setMessageFont(String font) {
        if (context != null && messageView != null && font != null) {
            Typeface result = Typeface.createFromAsset(context.getAssets(), font);
            messageView.setTypeface(result);
        }
        return this;
    }
    public final AlertDialog2 setTitleFont(String font) {
        if (context != null && titleView != null && font != null) {
            Typeface result = Typeface.createFromAsset(context.getAssets(), font);
            titleView.setTypeface(result);
        }
        return this;
    }

    /**
     * Ends in dismiss rather than cancel, so no cancel listener fires.
     */
    public void dismissAnimated() {
        dismissWithAnimation(false);
    }

    /** Closes with the animation; usable as a button listener (AlertDialog2::close). */
    public void close() {
        dismissAnimated();
    }

    public void dismissDialog() {
        dismissAnimated();
    }

    /**
     * These aliases forward to the setters above and return the dialog for chaining.
     */
    public AlertDialog2 setTitleText(String title) {
        return setTitle(title);
    }

    public AlertDialog2 setContentText(String message) {
        return setMessage(message);
    }

    public AlertDialog2 showCancelButton(boolean visible) {
        return setCancelVisible(visible);
    }

    /**
     * Overrides the constructor's default of false.
     */
    public AlertDialog2 setCancelOnOutside(boolean cancel) {
        setCanceledOnTouchOutside(cancel);
        return this;
    }

    public AlertDialog2 setPositiveButton(String text, OnButtonClickListener listener) {
        return setConfirmButton(text, listener);
    }

    public AlertDialog2 setNegativeButton(String text, OnButtonClickListener listener) {
        return setCancelButton(text, listener);
    }

    /**
     * Needs the buttons and content root from onCreate. The window fade runs alongside modal_out,
     * and the close happens when modal_out ends.
     */
    public void dismissWithAnimation(boolean fromCancel) {
        dismissing = fromCancel;
        confirmButton.startAnimation(fadeOut);
        contentRoot.startAnimation(modalOut);
    }

    public final void showSoftInput(final InputMethodManager imm) {
        imm.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Only error and success have entry animations, and both success views share the errorFrameIn
     * animation object.
     */
    public final void animateStateIn() {
        if (state == 1) {
            errorFrame.startAnimation(errorFrameIn);
            errorIcon.startAnimation(errorXIn);
        } else if (state == 2) {
            successIcon.startAnimation(errorFrameIn);
            successFrame.startAnimation(errorFrameIn);
        }
    }

    /**
     * Hides every panel, shows the confirm button and stops any entry animations that are still
     * running, so that showState starts from a known layout.
     */
    public final void resetViews() {
        customImage.setVisibility(View.GONE);
        errorFrame.setVisibility(View.GONE);
        successFrame.setVisibility(View.GONE);
        warningFrame.setVisibility(View.GONE);
        progressFrame.setVisibility(View.GONE);
        customViewContainer.setVisibility(View.GONE);
        confirmButton.setVisibility(View.VISIBLE);

        errorFrame.clearAnimation();
        errorIcon.clearAnimation();
        successIcon.clearAnimation();
    }

    /**
     * A null background is stored, but the button keeps whatever background it already has.
     */
    public final AlertDialog2 setCancelBackground(Drawable background) {
        this.cancelBackground = background;
        if (cancelButton != null && background != null) {
            cancelButton.setBackground(background);
        }
        return this;
    }

    /**
     * As with the confirm button, a listener replaces the default animated dismiss.
     */
    public AlertDialog2 setCancelButton(String text, OnButtonClickListener onButtonClickListener) {
        setCancelText(text);
        this.cancelListener = onButtonClickListener;
        return this;
    }

    /**
     * A non-null text makes the button visible and applies the stored cancelColor, which is the
     * platform white unless changed.
     */
    public AlertDialog2 setCancelText(String text) {
        this.cancelText = text;
        if (cancelButton != null && cancelText != null) {
            setCancelVisible(true);
            cancelButton.setText(this.cancelText);
            cancelButton.setTextColor(ContextCompat.getColor(context, cancelColor));
        }
        return this;
    }
    public AlertDialog2 setCancelTextAndColor(String text, int textColor) {
        this.cancelText = text;
        this.cancelColor = textColor;
        if (cancelButton != null && cancelText != null && cancelColor != 0) {
            setCancelVisible(true);
            cancelButton.setText(this.cancelText);
            cancelButton.setTextColor(ContextCompat.getColor(context, cancelColor));
        }
        return this;
    }
}
