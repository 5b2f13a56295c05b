package com.obdera.oruxmaps.actividades;

import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.MapDefaults;
import unnamed.MenuButton;

/**
 * The key map (settings "screen_keymaps"): hardware keys given to map actions, which the main
 * screen runs when the key is pressed (ButtonActions.handleKey). One row per map action with its
 * keys; a tap waits for the key to give it (a key runs one action), a long tap frees its keys.
 * Each change is saved at once (ButtonActions.KEY_MAP).
 */
public class ActivityKeyMapManager extends MiSherlockFragmentActivity {

    private ListView list;
    private SparseIntArray keyMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keyMap = ButtonActions.readKeyMap();
        list = new ListView(this);
        list.setOnItemClickListener((parent, view, position, id) -> askKey(MapDefaults.BUTTONS[position]));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            for (int i = keyMap.size() - 1; i >= 0; i--) if (keyMap.valueAt(i) == MapDefaults.BUTTONS[position].key) keyMap.removeAt(i);
            save();
            return true;
        });
        setContentView(list);
        fill();
    }

    private void fill() {
        List<String> rows = new ArrayList<>();
        for (MenuButton b : MapDefaults.BUTTONS) {
            StringBuilder row = new StringBuilder(getString(b.label));
            for (int i = 0; i < keyMap.size(); i++) {
                if (keyMap.valueAt(i) == b.key) row.append("  [").append(KeyEvent.keyCodeToString(keyMap.keyAt(i))).append(']');
            }
            rows.add(row.toString());
        }
        int top = list.getFirstVisiblePosition();
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setSelection(top);
    }

    /** Waits for a key (not back) and gives it to the button's action. */
    private void askKey(MenuButton button) {
        new AlertDialog.Builder(this).setMessage(getString(R.string.keymap_press, getString(button.label)))
                .setNegativeButton(R.string.cancel, null)
                .setOnKeyListener((dialog, keyCode, event) -> {
                    if (keyCode == KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_DOWN) return false;
                    keyMap.put(keyCode, button.key);
                    save();
                    dialog.dismiss();
                    return true;
                }).show();
    }

    private void save() {
        ButtonActions.saveKeyMap(keyMap);
        setResult(RESULT_OK);
        fill();
    }
}
