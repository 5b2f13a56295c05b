// Stand-in for android-rteditor (com.onegravity.rteditor): the text format a rich text editor
// reads or writes; only HTML is used.
package com.onegravity.rteditor.api.format;

public class RTFormat {
    public static final RTFormat HTML = new RTFormat("html");

    private final String name;

    protected RTFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
