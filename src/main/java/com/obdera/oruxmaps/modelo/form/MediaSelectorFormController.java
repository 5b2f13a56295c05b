/*
 * A form button that, when pressed, opens the audio, video or image picker for its media type. It
 * then writes the returned Uri, as text, into the form model under the field's name.
 */
package com.obdera.oruxmaps.modelo.form;

import android.app.Activity;
import android.net.Uri;

import unnamed.MediaItem;
import unnamed.MediaNoteEditor;

public class MediaSelectorFormController extends ButtonFormController {

    public MediaSelectorFormController(Activity context, String name, String title, boolean required, MediaItem.MediaType type) {
        // Starts with no stored value.
        this(context, name, title, required, type, null);
    }

    public MediaSelectorFormController(Activity context, String name, String title, boolean required, MediaItem.MediaType type, String urlValue) {
        super(context, name, title, required, urlValue);
        this.type=type;
    }

    @Override
    public void doButtonAction() {
        switch(type){
            case AUDIO:
                MediaNoteEditor.showAudioSourceDialog((Activity)getContext(),getName());
                break;
            case VIDEO:
                MediaNoteEditor.pickVideo((Activity)getContext(),getName());
                break;
            case IMAGEN:
                MediaNoteEditor.pickImage((Activity)getContext(),getName());
                break;
            // Any media type other than these three throws, so only AUDIO, VIDEO and IMAGEN are
            // usable here.
            default:
                throw new RuntimeException("type not allowed!");
        }
    }

    @Override
    public void onButtonActionResult(Uri result) {
        // The value is stored as the Uri's string form, keyed by this field's name.
        getModel().setValue(getName(), result.toString());
    }
}
