package com.obdera.oruxmaps.modelo.form;

import android.app.Activity;
import android.net.Uri;

import unnamed.MediaCaptureHelper;
import unnamed.MediaItem;

public class PictureSelectorFormController extends ButtonFormController {
    private MediaCaptureHelper.MediaRequest photoUri;

    public PictureSelectorFormController(Activity context, String name, String title, boolean required) {
        this(context, name, title, required, null);
    }

    public PictureSelectorFormController(Activity context, String name, String title, boolean required, String urlValue) {
        super(context, name, title, required, urlValue);
    }


    @Override
    public void doButtonAction() {
        // The returned request must be kept until the result arrives, because resolveFilePath
        // needs it to find the file.
        photoUri = MediaCaptureHelper.startPhotoCapture((Activity)getContext(), 22, 0.0, 0.0, 0.0f, getName());
    }

    @Override
    public void onButtonActionResult(Uri result) {
        String path = MediaCaptureHelper.resolveFilePath(photoUri, result);
        // The request is cleared once it has been used, so a later result cannot reuse it.
        photoUri =null;
        if (path!=null){
            // The order of checks matters. 3gp, mp4, mkv and aac appear in both the video and
            // audio lists, so they always become VIDEO, and "clip.MP4" matches because of the
            // case-insensitive flag. Unknown extensions default to IMAGEN, and a null path stores
            // nothing.
            if (path.matches("(?si).*\\.(jpeg|jpg|png|webp|gif|bmp)$"))
                type= MediaItem.MediaType.IMAGEN;
            else if (path.matches("(?si).*\\.(3gp|mp4|webm|mkv|aac)$"))
                type= MediaItem.MediaType.VIDEO;
            else if (path.matches("(?si).*\\.(flac|mp3|3gp|mp4|m4a|aac|ogg|mkv|wav)$"))
                type= MediaItem.MediaType.AUDIO;
            else type= MediaItem.MediaType.IMAGEN;
            getModel().setValue(getName(),"file://"+path);
        }
    }
}
