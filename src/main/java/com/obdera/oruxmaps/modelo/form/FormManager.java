/*
 * Caches the custom form definitions loaded from customforms.txt in the app directory. The
 * synchronized methods load the list on first use, and reset reloads it from disk.
 */
package com.obdera.oruxmaps.modelo.form;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.ArrayList;

import unnamed.IconEntry;
import unnamed.FormLoader;
import unnamed.MediaItem;

public class FormManager {
    private static ArrayList<IconEntry> formularios;

    synchronized public static void reset() {
        init();
    }

    synchronized public static ArrayList<IconEntry> getFormsAsWptType() {
        if (formularios == null) init();
        return formularios;
    }

    synchronized public static IconEntry getFromStringContent(String content) {
        if (formularios == null) init();
        for (IconEntry s : formularios) {
            // A form matches when the content begins with its name followed by a newline, so
            // "Survey" matches "Survey\nField ↣ 3". The first match in load order wins, and the
            // result is null if none matches.
            if (content.startsWith(s.name + "\n")) return s;
        }
        return null;
    }

    private static void init() {
        FormLoader fl = new FormLoader();
        formularios = fl.load(new File(Aplicacion.instance.config.appDir + "customforms.txt"));
    }

    /**
     * Two items share a form only when both have a non-empty first line with the same text.
     * Content without a newline, or starting with one, never matches.
     */
    public static boolean isSameForm(MediaItem m1, MediaItem m2) {
        int firstLineEnd1 = m1.getContent().indexOf('\n');
        int firstLineEnd2 = m2.getContent().indexOf('\n');
        return (firstLineEnd1 > 0 && firstLineEnd2 == firstLineEnd1 && (m1.getContent().substring(0, firstLineEnd1).equals(m2.getContent().substring(0, firstLineEnd1))));
    }

}
