/*
 * A titled FormField that holds an ordered list of child fields, which may include other sections.
 * Setting the model goes to each non-null child, and refresh goes only to children whose views
 * exist. It has no error line of its own, so setError does nothing.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled group of form fields. A section may hold other sections.
 */
public abstract class FormSection extends FormField {
    private final String title;
    private final List<FormField> elements = new ArrayList<>();

    public FormSection(Context context) {
        // With no name, the title is null as well.
        this(context, null, null);
    }

    public FormSection(Context context, String name) {
        // The name also serves as the title.
        this(context, name, name);
    }

    public FormSection(Context context, String name, String title) {
        super(context, name);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void addElement(FormField element) {
        elements.add(element);
    }

    public List<FormField> getElements() {
        return elements;
    }

    @Override
    public void setModel(FormModel2 model) {
        super.setModel(model);
        // Only children present at this call get the model, so elements should be added before the
        // section is given to FormModel.addSection.
        for (FormField element : elements) {
            // a form item of a type with no field gives no element
            if (element != null) element.setModel(model);
        }
    }

    @Override
    public void refresh() {
        for (FormField element : elements) {
            if (element != null && element.isViewCreated()) element.refresh();
        }
    }

    @Override
    public void setError(String error) {
    }
}
