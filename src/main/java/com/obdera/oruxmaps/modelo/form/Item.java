/*
 * Describes one form field parsed from JSON: its TIPO, name, typed default value and required
 * flag. Section nests child items under a CONTAINER entry. ListItem and MultiListItem add the
 * option strings for SELECTOR and MULTISELECTOR. getTypeName gives a localized label for each
 * type.
 */
package com.obdera.oruxmaps.modelo.form;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class Item<T> {
    public final TIPO type;
    public final T defaultValue;
    public final String name;
    public final boolean required;


    public Item(TIPO type, String name, T defaultValue, boolean required) {
        this.defaultValue = defaultValue;
        this.name = name;
        this.type = type;
        this.required = required;
    }


    /**
     * Constant names must match the "type" strings in the form JSON, because FormPrinter switches
     * on those strings and Gson maps them to constants by name.
     */
    public enum TIPO {
        INTEGER, DOUBLE, DATE, TEXT, LONGTEXT, SELECTOR, CHECKBOX, CONTAINER, TIME, MULTISELECTOR, PHOTO, VIDEO, AUDIO, CAMERA;
    }

    /**
     * Reads a localized string resource through Aplicacion.instance, so that instance must already
     * be set.
     */
    public String getTypeName() {
        switch (type) {
            case VIDEO:
                return Aplicacion.instance.getString(R.string.pick_video);
            case TEXT:
                return Aplicacion.instance.getString(R.string.text);
            case AUDIO:
                return Aplicacion.instance.getString(R.string.pick_audio);
            case PHOTO:
                return Aplicacion.instance.getString(R.string.pick_photo);
            case CAMERA:
                return Aplicacion.instance.getString(R.string.camera_res);
            case LONGTEXT:
                return Aplicacion.instance.getString(R.string.large_text);
            case DATE:
                return Aplicacion.instance.getString(R.string.date);
            case TIME:
                return Aplicacion.instance.getString(R.string.dc_time);
            case MULTISELECTOR:
                return Aplicacion.instance.getString(R.string.multilist);
            case SELECTOR:
                return Aplicacion.instance.getString(R.string.list);
            case CHECKBOX:
                return Aplicacion.instance.getString(R.string.checkbox);
            case INTEGER:
                return Aplicacion.instance.getString(R.string.number);
            case DOUBLE:
                return Aplicacion.instance.getString(R.string.decimal);
            case CONTAINER:
                return Aplicacion.instance.getString(R.string.form_section);
        }
        return null;
    }

    /**
     * A container carries no default value, hence the ObjectUtils.Null parameter. It is never
     * required, and its child fields are held in list.
     */
    public static class Section extends Item<ObjectUtils.Null> {

        public final List<Item> list;

        public Section(String name, List<Item> list) {
            super(TIPO.CONTAINER, name, null, false);
            this.list = list;
        }
    }

    /**
     * Single-choice field: options holds the choices and the default is a String.
     */
    public static class ListItem extends Item<String> {
        public final String[] options;

        public ListItem(String name, String defaultValue, String[] options, boolean required) {
            super(TIPO.SELECTOR, name, defaultValue, required);
            this.options = options;
        }
    }

    /**
     * Multiple-choice field with the same shape as ListItem but typed MULTISELECTOR.
     */
    public static class MultiListItem extends Item<String> {
        public final String[] options;

        public MultiListItem(String name, String defaultValue, String[] options, boolean required) {
            super(TIPO.MULTISELECTOR, name, defaultValue, required);
            this.options = options;
        }
    }


}
