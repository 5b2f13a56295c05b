package com.obdera.oruxmaps.actividades;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import unnamed.BuildFlags;
import unnamed.MapConfig;
import unnamed.MapDefaults;
import unnamed.MenuButton;
import unnamed.PreferenceStore;

/**
 * Settings screen opened from the preferences: which buttons each bar of the main screen holds
 * (top, bottom, left, right). Each bar is a setting listing the keys of its buttons, comma
 * separated; Save stores the four and returns RESULT_OK.
 */
public class ActivityBotonator extends MiSherlockFragmentActivity {

    /** The settings of the bars: top, bottom, left, right. */
    public static final String[] KEYS = {"botonesArriba", "botonesAbajo", "botonesIzquierda", "botonesDerecha"};
    /** The zoom buttons and the measure on the left; GPS, recording, scroll and radar on the right. */
    public static final String[] DEFAULTS = {"", "", "3,4,5,15", "0,2,16,21"};

    public final List<LinkedHashSet<Integer>> bars = new ArrayList<>();
    public MenuButton[] buttons;
    public ListView list;
    public int bar;

    /** The buttons this edition offers. */
    public static MenuButton[] table() {
        return BuildFlags.spainBuild ? MapConfig.menuButtons : MapDefaults.BUTTONS;
    }

    /** The buttons of a bar's setting, in its order; unknown keys are left out. */
    public static List<MenuButton> buttonsOf(String keys) {
        List<MenuButton> found = new ArrayList<>();
        for (String key : keys.split(",")) {
            for (MenuButton b : table()) {
                if (key.trim().equals(String.valueOf(b.key))) found.add(b);
            }
        }
        return found;
    }

    public static SharedPreferences prefs() {
        return PreferenceStore.getPreferences(Aplicacion.instance.config.placeholder);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.bars_title);
        buttons = table();
        SharedPreferences prefs = prefs();
        for (int i = 0; i < KEYS.length; i++) {
            LinkedHashSet<Integer> keys = new LinkedHashSet<>();
            for (MenuButton b : buttonsOf(prefs.getString(KEYS[i], DEFAULTS[i]))) keys.add(b.key);
            bars.add(keys);
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Spinner which = new Spinner(this);
        which.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.bars_names)));
        root.addView(which);
        String[] labels = new String[buttons.length];
        for (int i = 0; i < buttons.length; i++) labels[i] = getString(buttons[i].label);
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (list.isItemChecked(position)) {
                bars.get(bar).add(buttons[position].key);
            } else {
                bars.get(bar).remove(buttons[position].key);
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button save = new Button(this);
        save.setText(R.string.save);
        save.setOnClickListener(v -> save());
        root.addView(save);
        setContentView(root);

        which.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showBar(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        showBar(0);
    }

    /** Checks the buttons the bar holds. */
    public void showBar(int which) {
        bar = which;
        for (int i = 0; i < buttons.length; i++) list.setItemChecked(i, bars.get(which).contains(buttons[i].key));
    }

    public void save() {
        SharedPreferences.Editor editor = prefs().edit();
        for (int i = 0; i < KEYS.length; i++) editor.putString(KEYS[i], TextUtils.join(",", bars.get(i)));
        editor.apply();
        setResult(RESULT_OK);
        finish();
    }
}
