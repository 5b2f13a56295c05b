// Stand-in for NexusDialog (com.github.dkharrat.nexusdialog): MultiSelectionController, a form field
// that checks any entries of a list, written against the app's unnamed form types.
package com.github.dkharrat.nexusdialog.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import unnamed.FormElement;

/**
 * The value is the checked entries in list order, joined by ", ".
 */
public class MultiSelectionController extends FormElement {
    private final String prompt;
    private final List<String> items;
    private final boolean[] checked;
    private TextView textView;

    public MultiSelectionController(Context context, String name, String label, boolean required, String prompt, List<String> items, List<Boolean> selected) {
        super(context, name, label, required);
        this.prompt = prompt;
        this.items = items;
        this.checked = new boolean[items.size()];
        for (int i = 0; i < checked.length && selected != null && i < selected.size(); i++) {
            checked[i] = Boolean.TRUE.equals(selected.get(i));
        }
    }

    @Override
    public View createFieldView(ViewGroup parent) {
        textView = new TextView(getContext());
        int pad = (int) (8 * getContext().getResources().getDisplayMetrics().density);
        textView.setPadding(pad, pad, pad, pad);
        storeValue();
        textView.setOnClickListener(v -> new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items.toArray(new String[0]), checked, (dialog, which, isChecked) -> {
                    checked[which] = isChecked;
                    storeValue();
                })
                .setPositiveButton(android.R.string.ok, null)
                .show());
        return textView;
    }

    private void storeValue() {
        List<String> selected = new ArrayList<>();
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) selected.add(items.get(i));
        }
        getModel().setValue(getName(), selected.isEmpty() ? null : String.join(", ", selected));
        refresh();
    }

    @Override
    public void refresh() {
        Object value = getModel().getValue(getName());
        textView.setText(value != null ? value.toString() : (prompt != null ? prompt : ""));
    }
}
