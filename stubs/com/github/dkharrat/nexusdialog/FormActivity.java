// Stand-in for NexusDialog (com.github.dkharrat.nexusdialog): FormActivity, a screen that shows the
// sections and fields a subclass adds in initForm(), written against the app's unnamed form types.
package com.github.dkharrat.nexusdialog;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import unnamed.FormField;
import unnamed.FormModel;
import unnamed.FormSection;

public abstract class FormActivity extends AppCompatActivity {
    private FormModel formController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scrollView = new ScrollView(this);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scrollView);
        formController = new FormModel();
        initForm();
        if (isFinishing()) return;
        for (FormSection section : formController.getSections()) {
            addViews(container, section);
        }
    }

    private static void addViews(ViewGroup container, FormSection section) {
        container.addView(section.getView(container));
        for (FormField field : section.getElements()) {
            if (field == null) continue;
            if (field instanceof FormSection) {
                addViews(container, (FormSection) field);
            } else {
                container.addView(field.getView(container));
            }
        }
    }

    public abstract void initForm();

    public FormModel getFormController() {
        return formController;
    }
}
