/*
 * Declares the operations a card implementation supplies: setting up a CardView with background
 * color, corner radius, elevation and maximum elevation. Each value then gets a getter and setter,
 * alongside minimum-size queries, padding updates and per-card reset and release.
 */
package unnamed;

import androidx.cardview.widget.CardView;

import android.content.Context;
import android.content.res.ColorStateList;

public interface CardDelegate {

    void initializeStatic();

    void initialize(CardView cardView, Context context, ColorStateList backgroundColor, float radius, float elevation, float maxElevation);

    void setRadius(CardView cardView, float radius);

    float getRadius(CardView cardView);

    void setElevation2(CardView cardView, float elevation);

    float getElevation2(CardView cardView);

    void setMaxElevation(CardView cardView, float maxElevation);

    float getMaxElevation(CardView cardView);

    float getMinWidth(CardView cardView);

    float getMinHeight(CardView cardView);

    void updateCardPadding(CardView cardView);

    void setBackgroundColor(CardView cardView, ColorStateList color);

    ColorStateList getBackgroundColor(CardView cardView);

    void resetCard(CardView cardView);

    void releaseCard(CardView cardView);
}
