/*
 * Holds direct references to the views of the POI details dialog, so callers can fill and wire
 * them without repeated lookups. inflate builds the layout and hands its root to the private
 * constructor, which looks up each child once by id; getRoot then gives the view the dialog shows.
 * A child missing from the layout leaves its field null, since findViewById returns null when no
 * view has that id.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obdera.oruxmapsbeta.R;

/**
 * View binding of the POI details dialog (layout dialog_poi_details).
 */
public final class PoiDetailsBinding {
    public final View root;
    public final TextView nameText;
    public final TextView categoryText;
    public final TextView idText;
    public final View distanceRow;
    public final TextView distanceText;
    public final TextView latitudeText;
    public final TextView longitudeText;
    public final TextView coordinatesText;
    public final TextView tagsText;
    public final Button cancelButton;
    public final Button copyButton;

    private PoiDetailsBinding(View root) {
        this.root = root;
        nameText = root.findViewById(R.id.nameText);
        categoryText = root.findViewById(R.id.categoryText);
        idText = root.findViewById(R.id.idText);
        distanceRow = root.findViewById(R.id.distanceRow);
        distanceText = root.findViewById(R.id.distanceText);
        latitudeText = root.findViewById(R.id.latitudeText);
        longitudeText = root.findViewById(R.id.longitudeText);
        coordinatesText = root.findViewById(R.id.coordinatesText);
        tagsText = root.findViewById(R.id.tagsText);
        cancelButton = root.findViewById(R.id.cancelButton);
        copyButton = root.findViewById(R.id.copyButton);
    }

    public static PoiDetailsBinding inflate(LayoutInflater inflater) {
        // No parent is given and attachToRoot is false, so the root is returned unattached and
        // whoever shows it supplies the container.
        return new PoiDetailsBinding(inflater.inflate(PoiLayouts.dialog_poi_details, null, false));
    }

    public View getRoot() {
        return root;
    }
}
