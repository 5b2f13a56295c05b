/*
 * Lets the user build a form as a tree of fields and named sections, then returns it as JSON.
 * onCreate reads the waypoint type name and an optional existing form from the intent, and loads
 * that form into a FormViewModel, which keeps the tree across activity recreation. The field-type
 * spinner chooses which option panel is shown, and addItem turns the widgets' values into an Item
 * that goes into the current section or the top level. FormItemAdapter shows the tree as one flat
 * list, maps each row position back through the view model, and deletes a row when it is swiped
 * and the user confirms. The accept menu entry serializes the top-level items with Gson and
 * returns them together with the type name, while the test button opens ActivityForm on the same
 * JSON.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.modelo.form.FormManager;
import com.obdera.oruxmaps.modelo.form.FormPrinter;
import com.obdera.oruxmaps.modelo.form.Item;
import com.obdera.oruxmaps.modelo.form.Item.ListItem;
import com.obdera.oruxmaps.modelo.form.Item.MultiListItem;
import com.obdera.oruxmaps.modelo.form.Item.Section;
import com.obdera.oruxmapsbeta.R;
import com.rosemaryapp.amazingspinner.AmazingSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import unnamed.AlertDialogBuilder;
import unnamed.Attributes2;
import unnamed.CustomDialog;
import unnamed.DrawableUtils;
import unnamed.FormatSpinnerAdapter;
import unnamed.IconEntry;
import unnamed.MessageDialog;
import unnamed.TextListAdapter;

public class ActivityFormBuilder extends MiSherlockFragmentActivity {


    /**
     * Option panels for the field types, shown by updateFieldVisibility: text (0), date (2), time
     * (3), checkbox (4), and list for both list kinds (5, 6); at most one is visible at a time.
     */
    public ViewGroup textBox;
    public ViewGroup dateBox;
    public ViewGroup timeBox;
    public ViewGroup listBox;
    public ViewGroup checkBox;
    /**
     * Its position is the field type used by addItem, in the label order set in onCreate: 0 text,
     * 1 long text, 2 date, 3 time, 4 checkbox, 5 list, 6 multilist, 7 photo, 8 video, 9 audio, 10
     * camera.
     */
    public FormatSpinnerAdapter fieldTypeSpinner;
    /**
     * Default value for a text-type field; applyInputType changes its keyboard, and addItem parses
     * it as a double or an int when those kinds are chosen.
     */
    public EditText defaultValueInput;
    /**
     * Only text and decimal are kept as fields; addItem treats "neither checked" as the integer
     * kind.
     */
    public RadioButton rbText;
    public RadioButton rbDecimal;


    /**
     * Holds the default-value spinner, which is shown only for the single-choice list (position
     * 5).
     */
    public View defaultValueBox;
    /**
     * List entries typed one per line; blank lines are dropped when it is split.
     */
    public EditText listEntriesInput;
    public EditText nameInput;
    /**
     * Offers the current list entries as the list's default; refreshDefaultValues refills it when
     * it is touched.
     */
    public FormatSpinnerAdapter defaultValueSpinner;
    /**
     * The three check states below are stored as the boolean default of date, time and checkbox
     * items.
     */
    public CheckBox defaultDateCheck;
    public CheckBox defaultTimeCheck;
    public CheckBox defaultCheckedBox;
    public CheckBox requiredCheck;
    /**
     * Name of the form's waypoint type; saveForm requires it and returns it, and onCreate hides it
     * when a type name was passed in.
     */
    public EditText typeNameInput;
    public RecyclerView itemList;
    /**
     * Obtained through ViewModelProvider in onCreate, so the same instance, and the edited tree,
     * is returned after a configuration change.
     */
    public FormViewModel formViewModel;
    public String wptType;

    /**
     * Set when an existing form was passed in; saveForm then skips the check against existing type
     * names.
     */
    public boolean editMode;


    /**
     * Item tree being edited: items is the top level, each Section holds its own list, and
     * currentSection, when set, receives new items. Row positions follow a pre-order flattening
     * where each section comes right before its contents, e.g. [A, S{B, C}, D] gives A=0, S=1,
     * B=2, C=3, D=4.
     */
    public static class FormViewModel extends Attributes2 {
        public final List<Item> items = new ArrayList<>();
        public Section currentSection;

        public List<Item> getItems() {
            return items;
        }

        /**
         * Appends to the end of the current section's list, or to the end of the top level when no
         * section is current.
         */
        public void addItemToCurrent(Item i) {
            if (currentSection != null) currentSection.list.add(i);
            else items.add(i);
        }

        public void addAllItems(List<Item> repeatedItems) {
            if (currentSection != null) currentSection.list.addAll(repeatedItems);
            else items.addAll(repeatedItems);
        }

        /**
         * For a section made by startSection, which sits in the top-level list, the search finds
         * no match, so currentSection becomes null and later items go to the top level.
         */
        public void exitSection() {
            currentSection = findSection(currentSection);
        }

        public int countItems() {
            return countItemsIn(items);
        }

        // counts the items of the list plus everything nested inside its sections
        public int countItemsIn(List<Item> items) {
            // Each item counts once and a section adds its nested count too, e.g. [A, S{B, C}]
            // gives 1 + (2 + 1) = 4.
            int count = 0;
            for (Item item : items) {
                if (item instanceof Section)
                    count += countItemsIn(((Section) item).list);
                count += 1;
            }
            return count;
        }

        public Item getItemAt(int position) {
            return findItemIn(items, position);
        }

        // position is counted over the flattened tree, sections before their contents
        public final Item findItemIn(List<Item> items, int position) {
            int offset = 0;
            for (Item item : items) {
                if (offset == position) return item;
                if (item instanceof Section) {
                    int itemSize = countItemsIn(((Section) item).list);
                    int newOffset = offset + itemSize;
                    if (position <= newOffset)
                        return findItemIn(((Section) item).list, position - offset - 1);
                    else offset += itemSize;
                }
                offset += 1;
            }
            throw new RuntimeException("item not found!!!");
        }

        public List<Item> getCurrentList() {
            return currentSection != null ? currentSection.list : items;
        }

        /**
         * Returns null at once when no section is current; otherwise the given list is searched
         * for current.
         */
        public final Section findSection(Section current) {
            if (currentSection == null) return null;
            return findSectionIn(items, current);
        }

        /**
         * Looks for current among the entries of the sections in the given list, comparing by
         * identity. When it meets a nested section first, it returns that section's search result
         * without looking at the entries after it.
         */
        public final Section findSectionIn(List<Item> items, Section current) {
            for (Item item : items) {
                if (item instanceof Section) {
                    for (Item item1 : ((Section) item).list) {
                        if (item1 == current) return (Section) item1;
                        if (item1 instanceof Section)
                            return findSectionIn(((Section) item1).list, current);
                    }
                }
            }
            return null;
        }

        public boolean isCurrentSectionEmpty() {
            // False when no section is current.
            return currentSection != null && currentSection.list.isEmpty();
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }

        /**
         * The new section is always added to the top level, even when another section is current,
         * and becomes the target of the following addItem calls.
         */
        public void startSection(String name) {
            Section section = new Section(name, new ArrayList<>());
            items.add(section);
            currentSection = section;
        }

        public void removeItem(Item item) {
            removeItemFrom(items, item);
        }

        /**
         * Depth-first and by identity; the first match is removed and the search stops. Removing a
         * section removes its nested items with it.
         */
        public final boolean removeItemFrom(List<Item> items, Item item) {
            Iterator<Item> iterator = items.iterator();
            while (iterator.hasNext()) {
                Item current = iterator.next();
                if (current == item) {
                    iterator.remove();
                    return true;
                }
                if (current instanceof Section)
                    if (removeItemFrom(((Section) current).list, item)) {
                        return true;
                    }
            }
            return false;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops setting up when finishIfAppNotStarted reports true, so none of the widgets below
        // get bound.
        if (finishIfAppNotStarted()) return;
        formViewModel = new ViewModelProvider(this).get(FormViewModel.class);
        setContentView(R.layout.activity_form_builder);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setActionBarNoBack(getString(R.string.form_builder));
        wptType = getIntent().getStringExtra("tipoWpt");

        String stringForm = getIntent().getStringExtra("form");
        if (stringForm != null) {
            // Parses the passed form only into an empty view model, so a recreated activity does
            // not append the same items a second time.
            if (formViewModel.isEmpty()) {
                List<Item> items = FormPrinter.fromString(stringForm);
                formViewModel.addAllItems(items);
            }
            editMode = true;
        }

        // The type-name field is shown only when no type name was passed; for an existing type it
        // stays hidden but is prefilled, so saveForm still reads the name.
        int currentMode = wptType.isEmpty() ? View.VISIBLE : View.GONE;
        setTitle(wptType);
        typeNameInput = findViewById(R.id.et_tipo);
        typeNameInput.setText(wptType);
        typeNameInput.setVisibility(currentMode);
        // The order of these labels fixes the type numbers used by updateFieldVisibility and
        // addItem; reordering them changes which item kind each entry creates.
        fieldTypeSpinner = new FormatSpinnerAdapter(findViewById(R.id.field_type),
                new String[]{getString(R.string.text), getString(R.string.large_text), getString(R.string.date), getString(R.string.dc_time),
                        getString(R.string.checkbox), getString(R.string.list), getString(R.string.multilist),
                        getString(R.string.pick_photo), getString(R.string.pick_video), getString(R.string.pick_audio), getString(R.string.camera_res)}, 0);
        fieldTypeSpinner.setOnItemSelectedListener(position -> updateFieldVisibility(position));
        rbText = findViewById(R.id.rb_tx_text);
        RadioButton rbNumber = findViewById(R.id.rb_tx_number);
        rbDecimal = findViewById(R.id.rb_tx_decimal);
        defaultValueBox = findViewById(R.id.sp_def_val_box);
        // One listener serves all three radio buttons; onInputTypeChanged ignores the call for the
        // button being unchecked.
        CompoundButton.OnCheckedChangeListener checkChangeListener = (v, isChecked) -> onInputTypeChanged(v, isChecked);
        rbText.setOnCheckedChangeListener(checkChangeListener);
        rbNumber.setOnCheckedChangeListener(checkChangeListener);
        rbDecimal.setOnCheckedChangeListener(checkChangeListener);

        textBox = findViewById(R.id.ll_text);
        dateBox = findViewById(R.id.ll_date);
        timeBox = findViewById(R.id.ll_time);
        listBox = findViewById(R.id.ll_list);
        checkBox = findViewById(R.id.ll_check);

        nameInput = findViewById(R.id.et_nombre);
        listEntriesInput = findViewById(R.id.et_list_entr);
        defaultValueInput = findViewById(R.id.et_def_val);

        Button testButton = findViewById(R.id.bt_test);
        Button addButton = findViewById(R.id.bt_add);
        testButton.setOnClickListener(v -> onTestClick(v));
        addButton.setOnClickListener(v -> onAddClick(v));

        defaultDateCheck = findViewById(R.id.cb_def_date);
        defaultTimeCheck = findViewById(R.id.cb_def_time);
        defaultCheckedBox = findViewById(R.id.cb_def_check);
        requiredCheck = findViewById(R.id.cb_required);
        AmazingSpinner spf = findViewById(R.id.sp_def_val);
        defaultValueSpinner = new FormatSpinnerAdapter(spf, new String[]{""}, 0);
        // Touching the default-value spinner rebuilds its entries from the list text just before
        // it opens.
        View.OnTouchListener touchListener = (v, event) -> onDefaultValueTouch(v, event);
        spf.setOnTouchListener(touchListener);

        itemList = findViewById(R.id.listView);
        FormItemAdapter formItemAdapter = new FormItemAdapter(getLayoutInflater());
        itemList.setAdapter(formItemAdapter);
        itemList.setLayoutManager(new LinearLayoutManager(this));
        // No drag directions and swipe in both directions: swiping a row asks whether to delete
        // the item behind it.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                formItemAdapter.onItemMoved(viewHolder.getBindingAdapterPosition(), target.getBindingAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                formItemAdapter.confirmDelete(viewHolder, direction);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(itemList);
    }

    private void onTestClick(View v) {
        testForm();
    }

    private void onAddClick(View v) {
        addItem();
    }

    /**
     * Besides showing the matching panel, choosing either list kind resets the default-value
     * spinner to a single empty entry, so a default from an earlier list cannot stay selected.
     */
    public final void updateFieldVisibility(int position) {
        timeBox.setVisibility(position == 3 ? View.VISIBLE : View.GONE);
        textBox.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        dateBox.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
        checkBox.setVisibility(position == 4 ? View.VISIBLE : View.GONE);
        listBox.setVisibility(position == 5 || position == 6 ? View.VISIBLE : View.GONE);
        if (position == 5 || position == 6) {
            defaultValueBox.setVisibility(position == 5 ? View.VISIBLE : View.GONE);
            defaultValueSpinner.setAdapter(new TextListAdapter(this, new String[]{""}));
        }
    }

    public final void onInputTypeChanged(CompoundButton v, boolean isChecked) {
        if (isChecked) applyInputType(v.getId());
    }


    public final boolean onDefaultValueTouch(View v, MotionEvent event) {
        return refreshDefaultValues();
    }

    /**
     * The text is cleared because what was typed for one kind may not fit the next. The number
     * kind allows a sign, and the decimal kind adds a decimal point to that.
     */
    public final void applyInputType(int id) {
        if (id == R.id.rb_tx_text) {
            defaultValueInput.setText("");
            defaultValueInput.setInputType(InputType.TYPE_CLASS_TEXT);
        } else if (id == R.id.rb_tx_number) {
            defaultValueInput.setText("");
            defaultValueInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else if (id == R.id.rb_tx_decimal) {
            defaultValueInput.setText("");
            defaultValueInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu ids 3 (add section), 1 (cancel) and 2 (accept) are the ones dispatched in
        // onOptionsItemSelected.
        menu.add(Menu.NONE, 3, Menu.NONE, R.string.form_section)
                .setIcon(DrawableUtils.getTintedDrawable(R.drawable.drawable_ic_add, aplicacion.config.menuIconColor))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.cancel)
                .setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ko, aplicacion.config.menuIconColor))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.aceptar)
                .setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ok, aplicacion.config.menuIconColor))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == 2) {
            saveForm();
        } else if (id == 1) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == 3) {
            showAddSectionDialog();
        } else if (id == 4) {
            exitSection();
        } else if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Splits on runs of line breaks and trims each entry, e.g. "a\n\n b " becomes {"a", "b"}. When
     * nothing is left the spinner keeps its old entries. Both paths return false, so the touch is
     * not consumed and the spinner still opens.
     */
    public final boolean refreshDefaultValues() {
        String[] entries = listEntriesInput.getText().toString().trim().split("[\\r\\n]+");
        int size = 0;
        for (int i = 0; i < entries.length; i++) {
            entries[i] = entries[i].trim();
            if (!entries[i].isEmpty()) size++;
        }
        if (size < 1)
            return false;

        String[] newValues = new String[size];
        int filled = 0;
        for (int i = 0; i < entries.length; i++) {
            if (!entries[i].isEmpty()) {
                newValues[filled++] = entries[i];
            }
        }
        defaultValueSpinner.setAdapter(new TextListAdapter(this, newValues));
        return false;
    }

    /**
     * Used as the array constructor for the stream in addItem.
     */
    public static String[] newStringArray(int size) {
        return new String[size];
    }

    /**
     * Lines are not trimmed here, so a line of only spaces passes this filter.
     */
    public static boolean hasText(String text) {
        return text != null && !text.isEmpty();
    }

    /**
     * A new item needs a non-empty name that no item or section anywhere in the tree has yet. When
     * the number default does not parse, e.g. "12.5" for the integer kind, the default field gets
     * focus, nothing is added and the inputs keep their text.
     */
    public final void addItem() {
        String name = nameInput.getText().toString().trim();

        if (name.isEmpty()) {
            showError(3);
            return;
        }
        if (containsName(formViewModel.getItems(), name)) {
            showError(1);
            return;
        }
        int type = fieldTypeSpinner.getSelectedPosition();
        boolean required = requiredCheck.isChecked();
        if (type == 0) { // text, number, decimals
            String textDefault = defaultValueInput.getText().toString().trim();
            try {
                if (rbText.isChecked()) {
                    Item<String> item1 = new Item<>(Item.TIPO.TEXT, name, textDefault.isEmpty() ? null : textDefault, required);
                    formViewModel.addItemToCurrent(item1);
                } else if (rbDecimal.isChecked()) {
                    Item<Double> item1 = new Item<>(Item.TIPO.DOUBLE, name, textDefault.isEmpty() ? null : Double.parseDouble(textDefault), required);
                    formViewModel.addItemToCurrent(item1);
                } else {
                    Item<Integer> item1 = new Item<>(Item.TIPO.INTEGER, name, textDefault.isEmpty() ? null : Integer.parseInt(textDefault), required);
                    formViewModel.addItemToCurrent(item1);
                }
            } catch (NumberFormatException e) {
                defaultValueInput.requestFocus();
                return;
            }
        } else if (type == 1) { // big text
            Item<String> item1 = new Item<>(Item.TIPO.LONGTEXT, name, "", required);
            formViewModel.addItemToCurrent(item1);
        } else if (type == 2) { // Date
            Item<Boolean> item1 = new Item<>(Item.TIPO.DATE, name, defaultDateCheck.isChecked(), required);
            formViewModel.addItemToCurrent(item1);
        } else if (type == 3) { // Time
            Item<Boolean> item1 = new Item<>(Item.TIPO.TIME, name, defaultTimeCheck.isChecked(), required);
            formViewModel.addItemToCurrent(item1);
        } else if (type == 4) { // checkbox
            Item<Boolean> item1 = new Item<>(Item.TIPO.CHECKBOX, name, defaultCheckedBox.isChecked(), required);
            formViewModel.addItemToCurrent(item1);
        } else if (type == 5 || type == 6) { // list, multilist
            // The whole text is trimmed and split on runs of line breaks, and the empty pieces are
            // dropped; without at least one entry the list is rejected.
            String[] entries = Arrays.stream(listEntriesInput.getText().toString().trim().split("[\\r\\n]+"))
                    .filter(ActivityFormBuilder::hasText).toArray(ActivityFormBuilder::newStringArray);
            if (entries.length < 1) {
                showError(2);
                return;
            }
            // The default is the selected spinner text, or null when the spinner has no selection.
            String dfltValue = defaultValueSpinner.getSelectedPosition() >= 0 ? defaultValueSpinner.getSelectedText() : null;
            if (type == 5) {
                ListItem item1 = new ListItem(name, dfltValue, entries, required);
                formViewModel.addItemToCurrent(item1);
            } else {
                MultiListItem item1 = new MultiListItem(name, dfltValue, entries, required);
                formViewModel.addItemToCurrent(item1);
            }
        } else if (type == 7) { // photo
            Item<String> item1 = new Item<String>(Item.TIPO.PHOTO, name, null, required);
            formViewModel.addItemToCurrent(item1);
        } else if (type == 8) { //video
            Item<String> item1 = new Item<String>(Item.TIPO.VIDEO, name, null, required);
            formViewModel.addItemToCurrent(item1);
        } else if (type == 9) { //audio
            Item<String> item1 = new Item<String>(Item.TIPO.AUDIO, name, null, required);
            formViewModel.addItemToCurrent(item1);
        } else if (type == 10) { //pick camera
            Item<String> item1 = new Item<String>(Item.TIPO.CAMERA, name, null, required);
            formViewModel.addItemToCurrent(item1);
        } else {
            throw new RuntimeException("type unknown!!");
        }

        // Only the name, text default, list entries and required flag are reset; the date, time
        // and checkbox defaults keep their state for the next item.
        defaultValueInput.setText("");
        listEntriesInput.setText("");
        nameInput.setText("");
        requiredCheck.setChecked(false);
        if (itemList.getAdapter() != null) {
            // The last flat position is where the new item lands: top-level items go to the end,
            // and the current section is the last top-level entry because startSection appends it.
            itemList.getAdapter().notifyItemInserted(formViewModel.countItems() - 1);
        }

    }

    /**
     * Codes: 1 duplicate name, 2 list without entries, 3 empty name; any other value shows
     * nothing.
     */
    public final void showError(int err) {
        switch (err) {
            case 1:
                MessageDialog.newInstance(null, getString(R.string.name_rep), false, 1).show(getSupportFragmentManager(), "creator", true);
                break;
            case 2:
                MessageDialog.newInstance(null, getString(R.string.no_entries), false, 1).show(getSupportFragmentManager(), "creator", true);
                break;
            case 3:
                MessageDialog.newInstance(null, getString(R.string.name_not_found), false, 1).show(getSupportFragmentManager(), "creator", true);
                break;
        }
    }

    /**
     * Needs a type name. A new form is also rejected when an existing type has the same name
     * ignoring case, e.g. "Trail" against "trail". On success it returns the JSON of the top-level
     * items under "form" and the trimmed name under "tipoWpt", then closes.
     */
    public final void saveForm() {
        String formName = typeNameInput.getText().toString().trim();
        if (formName.isEmpty()) {
            safeToast(R.string.err_form_name, 3);
            return;
        }

        if (!editMode) {
            List<IconEntry> forms = FormManager.getFormsAsWptType();
            String targetName = formName.toLowerCase();
            for (IconEntry e : forms) {
                if (targetName.equals(e.name.toLowerCase())) {
                    safeToast(getString(R.string.msg_down_exist, formName), 3);
                    return;
                }
            }
        }

        Gson gson = new Gson();
        String result = gson.toJson(formViewModel.getItems());
        Intent returnIntent = new Intent();
        returnIntent.putExtra("form", result);
        returnIntent.putExtra("tipoWpt", typeNameInput.getText().toString().trim());
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Opens ActivityForm with the current items as JSON and the "test" flag; this activity is not
     * finished, so the user comes back to the builder afterwards.
     */
    public final void testForm() {
        if (formViewModel.isEmpty()) {
            safeToast(R.string.empty, 3);
        } else {
            Gson gson = new Gson();
            String result = gson.toJson(formViewModel.getItems());
            Intent returnIntent = new Intent(this, ActivityForm.class);
            returnIntent.putExtra("form", result);
            returnIntent.putExtra("test", true);
            returnIntent.putExtra("title", typeNameInput.getText().toString().trim());
            startActivity(returnIntent);
        }
    }

    public final void exitSection() {
        formViewModel.exitSection();
    }

    /**
     * A new section is refused while the current one has no items; otherwise a name dialog is
     * shown and addSectionConfirmed handles the OK button.
     */
    public final void showAddSectionDialog() {
        if (formViewModel.isCurrentSectionEmpty()) {
            safeToast(R.string.err_sect_empty, 3);
        } else {
            View v = View.inflate(this, R.layout.et_name, null);
            TextInputLayout ti = v.findViewById(R.id.ti);
            ti.setHint(R.string.nombre);
            EditText et = v.findViewById(R.id.et_value);
            TextView tv = v.findViewById(R.id.intro);
            tv.setVisibility(View.VISIBLE);
            tv.setText(R.string.section_name);
            new CustomDialog.Builder(this)
                    .setView(v)
                    .setTitle(R.string.form_section)
                    .setPositiveButton(R.string.ok, (dialog, which) -> addSectionConfirmed(et, dialog, which))
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        }
    }

    public final void addSectionConfirmed(EditText et, DialogInterface dialogInterface, int w) {
        String name = et.getText().toString().trim();
        if (name.isEmpty()) {
            safeToast(R.string.empty_name, 3);
            return;
        }
        // Section names are checked only against the top-level list, where new sections go, not
        // the whole tree.
        for (Item item : formViewModel.getItems()) {
            if (name.equals(item.name)) {
                showError(1);
                return;
            }
        }
        // The new section becomes current and is the last flat row, which is the position reported
        // to the adapter.
        formViewModel.startSection(name);
        if (itemList.getAdapter() != null) {
            itemList.getAdapter().notifyItemInserted(formViewModel.countItems() - 1);
        }
    }

    /**
     * Matches exact, case-sensitive names, section names included, at any depth.
     */
    public final boolean containsName(List<Item> itemList, String name) {
        for (Item item : itemList) {
            if (containsNameRecursive(item, name)) return true;
        }
        return false;
    }

    public final boolean containsNameRecursive(Item item, String name) {
        if (item.name.equals(name)) return true;
        else if (item instanceof Section) {
            for (Item item1 : ((Section) item).list) {
                if (containsNameRecursive(item1, name)) return true;
            }
        }
        return false;
    }


    /**
     * Presents the tree as one flat list: the row count is the total item count, and each row is
     * resolved through getItemAt.
     */
    public class FormItemAdapter extends RecyclerView.Adapter<FormItemAdapter.ItemViewHolder> {
        public final LayoutInflater inflater;
        /**
         * Indents in pixels from the display density, e.g. density 2.0 gives 20 for section rows
         * and 60 for field rows.
         */
        public final int indent2 = (int) (10 * Aplicacion.instance.config.density);
        public final int indent3 = indent2 * 3;

        public FormItemAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.dash_item_row_dragable, parent, false);
            ItemViewHolder ivh = new ItemViewHolder(v);
            return ivh;
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            bindItemView(holder, position);
        }

        public void bindItemView(@NonNull ItemViewHolder holder, int position) {
            bindItem(holder, position);
        }

        /**
         * The visibility checkbox of the shared row layout is hidden; section rows show a list
         * icon and a smaller indent, field rows no icon.
         */
        public void bindItem(@NonNull ItemViewHolder holder, int position) {
            holder.visibilityBox.setVisibility(View.GONE);
            holder.nameText.setText(formViewModel.getItemAt(position).name);
            Item item = formViewModel.getItemAt(position);
            if (item instanceof Section) {
                holder.contentView.setPadding(indent2, 0, 0, 0);
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.botones_lista, Aplicacion.instance.config.listIconColor));
            } else {
                holder.icon.setVisibility(View.GONE);
                holder.contentView.setPadding(indent3, 0, 0, 0);
            }
            holder.descText.setText(item.getTypeName());
            holder.itemView.setTag(position);
        }

        @Override
        public int getItemCount() {
            return formViewModel.countItems();
        }

        public void onItemMoved(int position, int position1) {

        }

        /**
         * The swiped row has already slid out of view, so the dialog cannot be dismissed without a
         * choice; "no" rebinds the row to bring it back.
         */
        public void confirmDelete(RecyclerView.ViewHolder viewHolder, int direction) {
            new AlertDialogBuilder.Builder(viewHolder.itemView.getContext())
                    .setType(3).setMessage(R.string.delete)
                    .setPositiveButton(R.string.yes, (dialog, which) -> deleteItem(viewHolder, dialog, which))
                    .setNegativeButton(R.string.no, (dialog, which) -> onDeleteCancelled(viewHolder, dialog, which))
                    .setCancelable(false)
                    .create()
                    .show();
        }

        /**
         * Removes the item and, for a section, everything inside it, so the removed range counts
         * the nested items plus one, e.g. a section with two fields at position 1 clears rows 1 to
         * 3. A deleted current section is dropped as the target, so later items go to the top
         * level.
         */
        public final void deleteItem(RecyclerView.ViewHolder viewHolder, DialogInterface dialog, int which) {
            int position = viewHolder.getBindingAdapterPosition();
            Item item = formViewModel.getItemAt(position);
            int newItems = 0;
            if (item != null) {
                if (item instanceof Section) {
                    newItems = formViewModel.countItemsIn(((Section) item).list);
                }
                formViewModel.removeItem(item);
                if (item == formViewModel.currentSection) formViewModel.currentSection = null;
                newItems = newItems + 1;
                notifyItemRangeRemoved(position, newItems);
            }
        }

        private void onDeleteCancelled(RecyclerView.ViewHolder viewHolder, DialogInterface dialogInterface, int w) {
            notifyItemChanged(viewHolder.getBindingAdapterPosition());
        }

        /**
         * Looks up the row's views once, when the row is created, for reuse in bindItem.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public View visibilityBox;
            public TextView nameText;
            public TextView descText;
            public View contentView;

            public ItemViewHolder(View v) {
                super(v);
                icon = v.findViewById(R.id.ll);
                visibilityBox = v.findViewById(R.id.cb_visible);
                nameText = v.findViewById(R.id.text);
                descText = v.findViewById(R.id.desc);
                contentView = v.findViewById(R.id.base_view);
            }
        }
    }
}
