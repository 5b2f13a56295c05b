/*
 * Keeps the top-level sections and one FormModel2 that holds every field's value. addSection hands
 * that store to each section, which passes it on to its children. Lookup, validation and error
 * reset all walk the section tree depth-first and recurse into nested sections. A required
 * FormElement counts as missing when its stored value is null or blank after trimming.
 * showValidationErrors puts the required message on each missing field, and resetValidationErrors
 * clears errors only on fields whose views exist.
 */
package unnamed;

import android.text.TextUtils;
import android.view.View;

import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The sections of a form and the values its fields hold. It also checks that every required field
 * has a value.
 */
public class FormModel {
    private final List<FormSection> sections = new ArrayList<>();
    private final FormModel2 values = new FormModel2();

    public static int nextViewId() {
        return View.generateViewId();
    }

    public List<FormSection> getSections() {
        return sections;
    }

    public void addSection(FormSection section) {
        // Every section shares the same store, so all fields, in any section, read and write one
        // map keyed by name.
        section.setModel(values);
        sections.add(section);
    }

    /**
     * The first field with this name, searching nested sections too; null when there is none.
     */
    public FormField getElement(String name) {
        for (FormSection section : sections) {
            // Sections are searched in the order they were added, so a later field with a
            // duplicate name is never returned.
            FormField found = findElement(section, name);
            if (found != null) return found;
        }
        return null;
    }

    private static FormField findElement(FormSection section, String name) {
        for (FormField field : section.getElements()) {
            if (field instanceof FormSection) {
                FormField found = findElement((FormSection) field, name);
                if (found != null) return found;
            } else if (field != null && name.equals(field.getName())) {
                return field;
            }
        }
        return null;
    }

    private List<FormElement> getMissingValues() {
        List<FormElement> missing = new ArrayList<>();
        for (FormSection section : sections) {
            collectMissing(section, missing);
        }
        return missing;
    }

    private void collectMissing(FormSection section, List<FormElement> missing) {
        for (FormField field : section.getElements()) {
            if (field instanceof FormSection) {
                collectMissing((FormSection) field, missing);
            } else if (field instanceof FormElement && ((FormElement) field).isRequired()) {
                // Values are keyed by field name, so two fields with the same name share one
                // value.
                Object value = values.getValue(field.getName());
                // A value such as "  " trims to empty and counts as missing; a value that is not a
                // string is judged by its toString.
                if (value == null || TextUtils.isEmpty(value.toString().trim())) missing.add((FormElement) field);
            }
        }
    }

    public void resetValidationErrors() {
        for (FormSection section : sections) {
            resetErrors(section);
        }
    }

    private static void resetErrors(FormSection section) {
        for (FormField field : section.getElements()) {
            if (field instanceof FormSection) {
                resetErrors((FormSection) field);
            } else if (field != null && field.isViewCreated()) {
                field.setError(null);
            }
        }
    }

    public boolean isValidInput() {
        return getMissingValues().isEmpty();
    }

    public void showValidationErrors() {
        for (FormElement field : getMissingValues()) {
            // If a missing field's view was never created, its setError drops the message.
            field.setError(field.getContext().getString(R.string.form_required));
        }
    }
}
