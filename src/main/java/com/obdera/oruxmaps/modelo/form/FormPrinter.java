/*
 * Converts between form representations. fromString parses a JSON array of field definitions into
 * Item trees, and fromStringFlat lists only their leaf fields. toString and printAsBundle render a
 * filled FormModel, and getPairList and getPairs read rendered text back. In rendered text each
 * section title sits on its own line, followed by "name ↣ value" lines, which is the format
 * getPairList splits.
 */
package com.obdera.oruxmaps.modelo.form;

import android.os.Bundle;

import com.google.gson.Gson;
import com.obdera.oruxmaps.utilidades.MapStringEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.FormField;
import unnamed.FormModel;
import unnamed.FormSection;

public class FormPrinter {

    /**
     * Flattens depth-first: section entries are dropped and their children take their place in
     * order, so [A, Section[B, C], D] becomes [A, B, C, D].
     */
    public static List<Item<?>> fromStringFlat(String dt) {
        List<Item> list = fromString(dt);
        ArrayList<Item<?>> listFlat = new ArrayList<>();
        for (Item i:list) {
            addItem(listFlat, i);
        }
        return listFlat;
    }

    private static void addItem(List<Item<?>> list, Item<?> item) {
        if (item instanceof Item.Section) {
            for (Item<?> it: ((Item.Section) item).list) {
                addItem(list, it);
            }
        } else {
            list.add(item);
        }
    }
    /**
     * Each array element must be an object with a "type" string matching a TIPO name. Gson fills
     * the other fields by name, and elements with unknown types are skipped.
     */
    public static List<Item> fromString(String dt) {
        Gson gson = new Gson();
        List<Item> list = new ArrayList<>();
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(dt);
            for (int i = 0, n = jsonArray.length(); i < n; i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                String viewType = object.getString("type");
                // Used only by the INTEGER branch, the one item built by hand.
                boolean required =  object.has("required") && object.getBoolean("required");
                switch (viewType) {
                    case "TEXT":
                        list.add(gson.fromJson(object.toString(), Item.class));
                        break;
                    case "LONGTEXT":
                        list.add(gson.fromJson(object.toString(), Item.class));
                        break;
                    case "INTEGER":
                        Integer integer;
                        try {
                            // A missing or non-numeric defaultValue leaves the default null
                            // instead of failing the item.
                            integer = Integer.parseInt(object.getString("defaultValue"));
                        } catch (Exception e) {
                            integer = null;
                        }
                        list.add(new Item(Item.TIPO.INTEGER, object.getString("name"), integer, required));
                        break;
                    case "DOUBLE":
                    case "DATE":
                    case "TIME":
                        list.add(gson.fromJson(object.toString(), Item.class));
                        break;
                    case "CAMERA":
                    case "VIDEO":
                    case "AUDIO":
                    case "PHOTO": {
                        list.add(gson.fromJson(object.toString(), Item.class));
                        break;
                    }
                    case "CHECKBOX":
                        list.add(gson.fromJson(object.toString(), Item.class));
                        break;
                    case "SELECTOR": {
                        list.add(gson.fromJson(object.toString(), Item.ListItem.class));
                        break;
                    }
                    case "MULTISELECTOR": {
                        list.add(gson.fromJson(object.toString(), Item.MultiListItem.class));
                        break;
                    }
                    case "CONTAINER": {
                        Item.Section section = gson.fromJson(object.toString(), Item.Section.class);
                        // Gson builds nested entries as plain Item objects, losing the ListItem,
                        // MultiListItem and Section subtypes. The list is therefore rebuilt by
                        // parsing the nested JSON recursively.
                        JSONArray nested = object.optJSONArray("list");
                        if (nested != null && section.list != null) {
                            section.list.clear();
                            for (Item it : fromString(nested.toString())) {
                                section.list.add(it);
                            }
                        }
                        list.add(section);
                        break;
                    }

                }
            }
        } catch (JSONException e) {
            // malformed input: keep the items parsed so far
        }
        return list;
    }

    public static List<Map.Entry<String, String>> getPairList(String data) {
        ArrayList<Map.Entry<String, String>> list = new ArrayList<>();
        // Each line uses " ↣ " as its separator when present, otherwise " -> ". The limit -1 keeps
        // an empty value, so "Notes ↣ " gives ("Notes", ""). Lines with no separator or more than
        // one, such as section titles, are skipped.
        String[] lines = data.split("\n");
        for (String l : lines) {
            final String SP = " ↣ ";
            String sepExp = l.contains(SP) ? SP : " -> ";
            String[] sp = l.split(sepExp, -1);
            if (sp.length != 2) continue;
            MapStringEntry pair = new MapStringEntry(sp[0].trim(), sp[1].trim());
            list.add(pair);
        }
        return list;
    }

    public static HashMap<String, String> getPairs(String data) {
        HashMap<String, String> map = new HashMap<>();
        // A null input gives an empty map. When a key repeats, the later line wins.
        if (data == null) return map;
        List<Map.Entry<String, String>> list = getPairList(data);
        for (Map.Entry<String, String> item : list) {
            map.put(item.getKey(), item.getValue());
        }
        return map;
    }

    /**
     * Nested sections are flattened into one Bundle of strings keyed by trimmed field name. Blank
     * names are dropped, and a repeated name keeps its last value.
     */
    public static Bundle printAsBundle(FormModel form) {
        List<FormSection> ffl = form.getSections();
        Bundle bundle = new Bundle();
        for (FormSection s : ffl) {
            printSectionToBundle(s, bundle, 0);
        }
        return bundle;
    }

    private static String printSection(FormSection section, int level) {
        StringBuilder builder = new StringBuilder();
        // Nested sections are written inline, each starting with its own title line.
        builder.append(section.getTitle()).append('\n');
        for (FormField field : section.getElements()) {
            if (field instanceof FormSection) {
                builder.append(printSection((FormSection) field, level + 1));
            } else {
                String value = field.printModel();
                builder.append(field.getName()).append(" ↣ ").append(value).append('\n');
            }
        }
        return builder.toString();
    }

    private static void printSectionToBundle(FormSection section, Bundle bundle, int level) {
        for (FormField field : section.getElements()) {
            if (field instanceof FormSection) {
                printSectionToBundle((FormSection) field, bundle, level + 1);
            } else {
                String value = field.printModel();

                String name = field.getName().trim();

                if (!name.isEmpty()) bundle.putString(name, value);
            }
        }
    }

    /**
     * The output is every top-level section, rendered by printSection and joined in order.
     */
    public static String toString(FormModel form) {
        List<FormSection> ffl = form.getSections();
        StringBuilder sb = new StringBuilder();
        for (FormSection s : ffl) {
            sb.append(printSection(s, 0));
        }
        return sb.toString();
    }

}
