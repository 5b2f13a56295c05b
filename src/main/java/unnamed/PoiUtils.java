/*
 * Chooses how a point of interest is drawn. loadIcon first asks getPrimaryTagValue for a string
 * derived from the POI's tags and, if one exists, loads it through Glide. Otherwise, and also as
 * the Glide error image, it uses the drawable that getIconRes picks from the lowercased category,
 * the category description and the tags. Both lookups depend only on their argument, and INSTANCE
 * carries no state.
 */
package unnamed;

import android.content.Context;
import android.widget.ImageView;

import com.obdera.oruxmaps.data.overpass.PointOfInterest;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class PoiUtils {

    public static final PoiUtils INSTANCE = new PoiUtils();

    public final String getPrimaryTagValue(PointOfInterest poi) {
        Map<String, String> tags = poi.getTags();
        // With no tag map there is nothing to look up, so null sends loadIcon straight to the
        // local drawable.
        if (tags == null) return null;
        // Keys are checked in this list order. The earliest key that has a tag and for which
        // PoiIconUrls.forTag returns non-null decides the result. With tags amenity=cafe and
        // shop=bakery, amenity is tried first.
        List<String> keys = CollectionUtils.listOf(new String[]{
                "amenity", "shop", "tourism", "leisure", "historic", "natural",
                "highway", "railway", "aeroway", "aerialway", "barrier", "building",
                "craft", "emergency", "man_made", "military", "office", "place",
                "power", "public_transport", "religion", "sport", "station", "waterway"
        });

        for (String key : keys) {
            String value = tags.get(key);
            if (value != null) {
                String formatted = PoiIconUrls.forTag(key, value);
                if (formatted != null) return formatted;
            }
        }
        return null;
    }

    public final int getIconRes(PointOfInterest poi) {
        // Both strings are lowercased with Locale.ROOT, so the word checks below do not vary with
        // the device language.
        String category = poi.getCategory().toLowerCase(Locale.ROOT);
        String categoryDesc = poi.getCategoryDescription().toLowerCase(Locale.ROOT);
        Map<String, String> tags = poi.getTags();

        // Rules are tried top to bottom and the first match returns, so a POI fitting several
        // groups gets the earliest one. Take a category matching none of the words and tags
        // holding only amenity=parking. The restaurant, shop, hotel, historic and nature tests all
        // fail, and the transport rule's amenity list matches.
        if (StringUtils.contains(category, "amenity", false, 2, null) && (
                StringUtils.contains(categoryDesc, "restaurant", false, 2, null) ||
                        StringUtils.contains(categoryDesc, "food", false, 2, null) ||
                        StringUtils.contains(categoryDesc, "cafe", false, 2, null) ||
                        StringUtils.contains(categoryDesc, "bar", false, 2, null) ||
                        StringUtils.contains(categoryDesc, "fast_food", false, 2, null)
        ) || CollectionUtils.contains(CollectionUtils.listOf(new String[]{
                "restaurant", "cafe", "bar", "fast_food", "pub", "biergarten"
        }), tags != null ? tags.get("amenity") : null)) {
            return PoiDrawables.ic_poi_restaurant;
        }

        if (StringUtils.contains(category, "shop", false, 2, null) || (
                tags != null ? tags.get("shop") : null) != null) {
            return PoiDrawables.ic_poi_shop;
        }

        if ((StringUtils.contains(category, "tourism", false, 2, null) && (
                StringUtils.contains(categoryDesc, "hotel", false, 2, null) ||
                        StringUtils.contains(categoryDesc, "accommodation", false, 2, null)
        )) || CollectionUtils.contains(CollectionUtils.listOf(new String[]{
                "hotel", "motel", "guest_house", "hostel", "bed_and_breakfast"
        }), tags != null ? tags.get("tourism") : null)) {
            return PoiDrawables.ic_poi_hotel;
        }

        if (StringUtils.contains(category, "historic", false, 2, null) || (
                tags != null ? tags.get("historic") : null) != null) {
            return PoiDrawables.ic_poi_historic;
        }

        // Leisure values park, garden and nature_reserve count as nature even without a natural
        // tag.
        if (StringUtils.contains(category, "natural", false, 2, null) || (
                tags != null ? tags.get("natural") : null) != null ||
                CollectionUtils.contains(CollectionUtils.listOf(new String[]{
                        "park", "garden", "nature_reserve"
                }), tags != null ? tags.get("leisure") : null)) {
            return PoiDrawables.ic_poi_nature;
        }

        if (StringUtils.contains(category, "highway", false, 2, null) ||
                StringUtils.contains(category, "railway", false, 2, null) ||
                StringUtils.contains(category, "aeroway", false, 2, null) ||
                StringUtils.contains(category, "public_transport", false, 2, null) ||
                CollectionUtils.contains(CollectionUtils.listOf(new String[]{
                        "bus_station", "taxi", "parking"
                }), tags != null ? tags.get("amenity") : null) ||
                (tags != null ? tags.get("public_transport") : null) != null ||
                (tags != null ? tags.get("railway") : null) != null ||
                (tags != null ? tags.get("aeroway") : null) != null) {
            return PoiDrawables.ic_poi_transport;
        }

        // Fallback when no group matches; the same drawable serves as the Glide placeholder.
        return PoiDrawables.ic_search;
    }

    public final void loadIcon(Context context, PointOfInterest poi, ImageView imageView) {
        String primaryValue = getPrimaryTagValue(poi);
        if (primaryValue != null) {
            // getIconRes is evaluated here before the request runs, so the fallback drawable is
            // ready for error(). override(48, 48) has Glide size the result to 48 by 48 pixels
            // before centerCrop.
            com.bumptech.glide.Glide.with(context).load(primaryValue)
                    .placeholder(PoiDrawables.ic_search)
                    .error(getIconRes(poi))
                    .transition(FadeTransitions.crossFade(200))
                    .override(48, 48)
                    .centerCrop()
                    .into(imageView);
        } else {
            imageView.setImageResource(getIconRes(poi));
        }
    }
}
