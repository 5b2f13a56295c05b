/*
 * Draws a form section header from the my_form_section layout. It turns off long-clicks on the
 * header and shows the section title when one is set.
 */
package com.obdera.oruxmaps.modelo.form;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdera.oruxmapsbeta.R;

import unnamed.FormSection;

public class MyFormSectionController extends FormSection {
    public MyFormSectionController(Context context) {
        super(context);
    }

    public MyFormSectionController(Context context, String name) {
        super(context, name);
    }

    public MyFormSectionController(Context context, String name, String title) {
        super(context, name, title);
    }

    @Override
    public View createView(ViewGroup parent) {
        View v= LayoutInflater.from(getContext()).inflate(R.layout.my_form_section, parent, false);
        // Removes click and long-click handlers and disables long-clicking, so the header row does
        // not act like an editable field.
        v.setOnClickListener(null);
        v.setOnLongClickListener(null);
        v.setLongClickable(false);
        TextView tv = (TextView) v.findViewById(R.id.list_item_section_text);
        // A null or empty title leaves whatever text the layout already holds.
        if (!TextUtils.isEmpty(getTitle()))
            tv.setText(getTitle());
        return v;
    }
}
