/*
 * Edit-text preference that accepts only text that parses as a day/month/year date. Each
 * constructor installs the validating change listener, so a later setOnPreferenceChangeListener
 * call replaces the check.
 */
package com.obdera.oruxmaps.misviews.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class MyPatternEditTextPreferenceX extends MyEditTextPreferenceX {


    public MyPatternEditTextPreferenceX(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init2();
    }

    private void init2() {

        setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String s = newValue.toString();
                // SimpleDateFormat is lenient by default, so an out-of-range day such as day 31 in
                // month 02 rolls over and still passes; it uses the default locale.
                DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

                //Si tiene 10 caracteres comprobamos si es una fecha serializable
                if(s.length()==10){
                    try {
                        formatter.parse(s).getTime();
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }
                // Any other length is rejected, so days or months written without a leading zero
                // fail.
                return false;
            }
        });


    }

    public MyPatternEditTextPreferenceX(Context context, AttributeSet attrs) {
        super(context, attrs);
        init2();
    }

    public MyPatternEditTextPreferenceX(Context context) {
        super(context);
        init2();
    }

}
