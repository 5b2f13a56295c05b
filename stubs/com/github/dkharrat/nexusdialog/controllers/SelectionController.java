// Stand-in for NexusDialog (com.github.dkharrat.nexusdialog): SelectionController, a form field that
// picks one entry of a list, written against the app's unnamed form types.
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import unnamed.FormElement;

public class SelectionController extends FormElement {
    private final String prompt;
    private final List<String> items;
    private final String defaultValue;
    private Spinner spinner;

    public SelectionController(Context context, String name, String label, boolean required, String prompt, List<String> items, String defaultValue) {
        super(context, name, label, required);
        this.prompt = prompt;
        this.items = items;
        this.defaultValue = defaultValue;
    }

    @Override
    public View createFieldView(ViewGroup parent) {
        spinner = new Spinner(getContext());
        // The first row stands for "no choice" and holds the prompt text.
        List<String> rows = new ArrayList<>();
        rows.add(prompt != null ? prompt : "");
        rows.addAll(items);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, rows);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (defaultValue != null && getModel().getValue(getName()) == null && items.contains(defaultValue)) {
            getModel().setValue(getName(), defaultValue);
        }
        refresh();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                getModel().setValue(getName(), position == 0 ? null : items.get(position - 1));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        return spinner;
    }

    @Override
    public void refresh() {
        Object value = getModel().getValue(getName());
        int index = value == null ? -1 : items.indexOf(value.toString());
        spinner.setSelection(index + 1);
    }
}
