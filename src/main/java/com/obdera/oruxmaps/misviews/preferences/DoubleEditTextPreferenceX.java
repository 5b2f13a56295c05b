/*
 * Edits a number that is stored in one unit and typed in another. setTransformator supplies the
 * two converters, the allowed range and the units. It shows the starting value in user units and
 * installs an internal change listener. That listener parses the typed text and converts it to
 * base units. It rejects values outside the range with a toast. Otherwise it defers to any
 * listener set from outside and, if accepted, writes the base value as a string under the
 * preference key plus "_v".
 */
package com.obdera.oruxmaps.misviews.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.Locale;

import unnamed.PrefsHelper;

public class DoubleEditTextPreferenceX extends MyEditTextPreferenceX {

    /**
     * Bounds are in base units and are compared after conversion; when min equals max the range
     * check is switched off.
     */
    private double max;
    private double min;
    private PrefsHelper.ToUserConverter toUserCoordinatesConverter;
    private PrefsHelper.ToBaseConverter toBaseCoordinatesConverter;
    private String units;
    private boolean allowDecimals;
    private boolean hasTransform;
    /**
     * Listener set from outside once a transform exists; the internal listener calls it only after
     * the range check passes, so callers keep a say without replacing the conversion.
     */
    private Preference.OnPreferenceChangeListener userListener;


    private final Preference.OnPreferenceChangeListener transformatorListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            try {
                // A parse or conversion failure lands in the catch below and rejects the value.
                float str2float = Float.parseFloat(newValue.toString());
                float newByteValue = (float) toBaseCoordinatesConverter.convert(str2float);
                // a value that is not inside the range (NaN included) is rejected
                if (min != max && !(newByteValue >= min && newByteValue <= max)) {
                    // The limit in the message is converted back to user units: with multiplier
                    // 1000 and max 5, a typed 6000 becomes 6 in base units, exceeds max, and the
                    // toast reports 5000.
                    double errLimit;
                    int errMessage;
                    if (newByteValue < min) {
                        errLimit = toUserCoordinatesConverter.convert(min);
                        errMessage = R.string.err_gt_than;
                    } else if (newByteValue > max) {
                        errLimit = toUserCoordinatesConverter.convert(max);
                        errMessage = R.string.err_lt_than;
                    } else {
                        // Reached only for NaN, which fails every comparison; it is rejected
                        // without a message.
                        return false;
                    }
                    // Three decimals appear only when decimals are allowed and the limit is not
                    // whole, so a limit of 0.5 prints as 0.500.
                    boolean errDecimals = allowDecimals && errLimit != (int) errLimit;
                    Aplicacion aplicacion = Aplicacion.instance;
                    aplicacion.showToastMessage(aplicacion.getString(errMessage,
                                    String.format(Locale.US, errDecimals ? "%.3f" : "%.0f", errLimit) + " " + units),
                            0,
                            3);
                    return false;
                }

                boolean ret = true;
                if (userListener != null) {
                    ret = userListener.onPreferenceChange(preference, newValue);
                }
                // if user allow, store calculated value
                if (ret) {
                    // The typed text stays in user units; the converted base value goes to a
                    // sibling key so readers need no conversion.
                    getSharedPreferences().edit().putString(getKey() + "_v", String.valueOf(newByteValue)).apply();
                }
                return ret;

            } catch (Exception e) {
                return false;
            }
        }
    };

    public DoubleEditTextPreferenceX(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DoubleEditTextPreferenceX(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DoubleEditTextPreferenceX(Context context) {
        super(context);
    }

    @Override
    public Preference.OnPreferenceChangeListener getOnPreferenceChangeListener() {
        // Returns the caller's listener, not the internal one.
        return userListener;
    }

    @Override
    public void setOnPreferenceChangeListener(Preference.OnPreferenceChangeListener listener) {
        // Before a transform exists, listeners go straight to the base class; afterwards only the
        // internal listener does, and any other listener is kept aside to be called from it.
        if (listener == transformatorListener || !hasTransform) {
            super.setOnPreferenceChangeListener(listener);
        } else {
            userListener = listener;
        }
    }

    @Override
    public void setText(String text) {
        // Null or empty input keeps the current text, falling back to "0", so the field never ends
        // up blank.
        if (text == null || text.isEmpty()) {
            text = getText();
            if (text == null || text.isEmpty()) {
                text = "0";
            }
        }
        super.setText(text);
    }

    public void setTransformator(PrefsHelper.ToBaseConverter toBaseConverter, PrefsHelper.ToUserConverter toUserConverter, double value, double min, double max, String units, boolean allowDecimals) {
        hasTransform = true;
        this.toUserCoordinatesConverter = toUserConverter;
        this.toBaseCoordinatesConverter = toBaseConverter;
        this.min = min;
        this.max = max;
        this.units = units;
        this.allowDecimals = allowDecimals;
        // Reads the base class listener directly because the override returns userListener.
        // Capturing it before the internal listener is installed keeps an earlier listener, and a
        // repeat call does not wrap the internal listener in itself.
        Preference.OnPreferenceChangeListener current = super.getOnPreferenceChangeListener();
        if (current != transformatorListener) {
            userListener = current;
        }
        appendUnits(getTitle(), units);
        // With multiplier 10 and value 0.25 the shown value is 2.5, printed as 2.500 when decimals
        // are allowed and rounded to a whole number otherwise.
        boolean useDecimals = allowDecimals && toUserConverter.convert(value) != (int) toUserConverter.convert(value);
        String cad = String.format(Locale.US, useDecimals ? "%.3f" : "%.0f", this.toUserCoordinatesConverter.convert(value));
        setText(cad);
        setOnPreferenceChangeListener(transformatorListener);
    }


    public void setTransformator(double multiplier, double value, double min, double max, String units, boolean allowDecimals) {
        // Scalar form: base = typed / multiplier and shown = base * multiplier. With multiplier
        // 1000, a base value of 1.5 appears as 1500 and a typed 2500 is stored as 2.5.
        setTransformator(v -> v / multiplier, v -> v * multiplier, value, min, max, units, allowDecimals);
    }

}
