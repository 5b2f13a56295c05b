/*
 * Form field made of a pick button, a text view showing the chosen file's name, and a thumbnail
 * that opens the media when tapped. Subclasses decide what the button does and set type. The
 * chosen value is stored in the form model under the field's name as a URI string, and refresh
 * redraws both views from it. createFieldView must run before refresh, because it binds the two
 * views that refresh writes to.
 */
package com.obdera.oruxmaps.modelo.form;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.io.File;

import unnamed.FormElement;
import unnamed.ImageTransform;
import unnamed.MediaItem;

public abstract class ButtonFormController extends FormElement {
    private ImageView iv;
    private TextView tv;
    protected String defValue;

    /**
     * Chooses the thumbnail style. While it is null, refresh hides the image.
     */
    protected MediaItem.MediaType type;

    public ButtonFormController(Activity context, String label, String name, boolean required) {
        super(context, label, name, required);

    }

    public ButtonFormController(Activity context, String label, String name, boolean required, String defValue) {
        super(context, label, name, required);
        this.defValue = defValue;
    }


    @Override
    public View createFieldView(ViewGroup parent) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.form_button_field, parent, false);
        (v.findViewById(R.id.bt_pick)).setOnClickListener(view -> doButtonAction());
        iv = (ImageView) v.findViewById(R.id.iv);
        tv = (TextView) v.findViewById(R.id.value_uri_field);
        // The default is written into the model each time the view is created, replacing any value
        // already stored.
        if (defValue != null) getModel().setValue(getName(), defValue);
        refresh();

        return v;
    }

    @Override
    public void refresh() {
        final Object oUri = getModel().getValue(getName());
        // With no stored value the views keep whatever they showed before.
        if (oUri == null) return;
        final String tvUri = oUri.toString();
        Uri uri = null;
        String name = tvUri;
        try {
            uri = Uri.parse(tvUri);
            if (uri != null && uri.getPath() != null)
                name = (new File(uri.getPath())).getName();
        } catch (Exception e) {

        }

        tv.setText(name);

        iv.setOnClickListener(view -> MediaItem.openMedia(tvUri, getContext(), type));


        if (uri != null && (type == MediaItem.MediaType.VIDEO || type == MediaItem.MediaType.IMAGEN)) {
            iv.setVisibility(View.VISIBLE);
            // The context must be a FragmentActivity or this cast throws. The thumbnail is cropped
            // to 64 by 64 scaled by screen density, for example 128 px at density 2.
            Glide.with((FragmentActivity) context)
                    .load(uri)
                    .centerCrop()
                    .apply((new ImageTransform()).override((int) (64 * Aplicacion.instance.config.density), (int) (64 * Aplicacion.instance.config.density)))
                    .placeholder(R.drawable.placeholder)
                    .into(iv);
        } else if (uri != null && type == MediaItem.MediaType.AUDIO) {
            iv.setVisibility(View.VISIBLE);
            // Audio has no frame to preview, so a microphone icon is shown instead.
            Glide.with((FragmentActivity) context)
                    .load(R.drawable.ic_microphone)
                    .centerCrop()
                    .apply((new ImageTransform()).
                            override((int) (64 * Aplicacion.instance.config.density), (int) (64 * Aplicacion.instance.config.density)))
                    .placeholder(R.drawable.placeholder)
                    .into(iv);
        } else {
            iv.setVisibility(View.GONE);
        }
    }

    /**
     * Runs when the pick button is tapped.
     */
    public abstract void doButtonAction();

    public abstract void onButtonActionResult(Uri uri);

}
