/*
 * Keeps a card's background colour, corner radius and maximum elevation in a
 * RoundRectDrawableWithShadow installed as the card background, and its elevation in the view's
 * own elevation. initialize must run first, because every other getter and setter except the
 * elevation pair reads state back by casting the background to that drawable. setMaxElevation
 * stores the value as the drawable's padding and then calls releaseCard, which turns that padding
 * and the radius into the card's shadow padding.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

public class CardViewBaseImpl implements CardDelegate
{

    public final RoundRectDrawableWithShadow getShadowDrawable(CardView cardView)
    {
        return (RoundRectDrawableWithShadow)cardView.getCardBackground();
    }

    @Override
    public ColorStateList getBackgroundColor(CardView cardView)
    {
        return getShadowDrawable(cardView).getColor();
    }

    @Override
    public float getElevation2(CardView cardView)
    {
        return cardView.getCardView().getElevation();
    }

    @Override
    public float getMaxElevation(CardView cardView)
    {
        // The max elevation is stored as the drawable's padding by setMaxElevation, so this reads
        // it back from there.
        return getShadowDrawable(cardView).getPadding();
    }

    @Override
    public float getMinHeight(CardView cardView)
    {
        // The card cannot be smaller than its two rounded corners, e.g. radius 8 gives a minimum
        // of 16.
        return getRadius(cardView) * 2.0F;
    }

    @Override
    public float getMinWidth(CardView cardView)
    {
        return getRadius(cardView) * 2.0F;
    }

    @Override
    public float getRadius(CardView cardView)
    {
        return getShadowDrawable(cardView).getRadius();
    }

    @Override
    public void initialize(CardView cardView, Context context, ColorStateList backgroundColor, float radius, float elevation, float maxElevation)
    {
        cardView.setCardBackground(new RoundRectDrawableWithShadow(backgroundColor, radius));
        View v = cardView.getCardView();
        v.setClipToOutline(true);
        v.setElevation(elevation);
        setMaxElevation(cardView, maxElevation);
    }

    @Override
    public void initializeStatic() {}

    @Override
    public void releaseCard(CardView cardView)
    {
        // Without compat padding the card reserves no room for the shadow.
        if (!cardView.getUseCompatPadding())
        {
            cardView.setShadowPadding(0, 0, 0, 0);
            return;
        }

        // Despite its name, minWidth holds the max elevation read back from the drawable's
        // padding.
        float minWidth = getMaxElevation(cardView);
        float radius = getRadius(cardView);
        // Rounding up keeps fractional shadow sizes from being cut off, e.g. 3.2 becomes 4 pixels.
        int hPadding = (int)Math.ceil(ShadowMath.calculateHorizontalPadding(minWidth, radius, cardView.getPreventCornerOverlap()));
        int vPadding = (int)Math.ceil(ShadowMath.calculateVerticalPadding(minWidth, radius, cardView.getPreventCornerOverlap()));
        cardView.setShadowPadding(hPadding, vPadding, hPadding, vPadding);
    }

    @Override
    public void resetCard(CardView cardView)
    {
        // Re-applies the current max elevation so the padding is recomputed with the card's
        // current flags.
        setMaxElevation(cardView, getMaxElevation(cardView));
    }

    @Override
    public void setBackgroundColor(CardView cardView, ColorStateList backgroundColor)
    {
        getShadowDrawable(cardView).setColor(backgroundColor);
    }

    @Override
    public void setElevation2(CardView cardView, float elevation)
    {
        cardView.getCardView().setElevation(elevation);
    }

    @Override
    public void setMaxElevation(CardView cardView, float maxElevation)
    {
        // The padding must be stored before releaseCard runs, since releaseCard reads it back to
        // size the shadow padding.
        getShadowDrawable(cardView).setPadding(maxElevation, cardView.getUseCompatPadding(), cardView.getPreventCornerOverlap());
        releaseCard(cardView);
    }

    @Override
    public void setRadius(CardView cardView, float radius)
    {
        // Only the drawable changes here; the card's shadow padding is recomputed only through
        // setMaxElevation, resetCard or updateCardPadding.
        getShadowDrawable(cardView).setRadius(radius);
    }

    @Override
    public void updateCardPadding(CardView cardView)
    {
        setMaxElevation(cardView, getMaxElevation(cardView));
    }
}
