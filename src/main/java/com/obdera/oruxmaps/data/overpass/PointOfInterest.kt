/*
 * Holds one point of interest and builds it from an Overpass element, taking its name, category
 * and description from the element's own accessors and copying its tags.
 */
package com.obdera.oruxmaps.data.overpass

/**
 * Point of Interest data class with category information
 */
data class PointOfInterest(
    val id: Long,
    val name: String,
    val category: String,
    val categoryDescription: String,
    val latitude: Double,
    val longitude: Double,
    val tags: Map<String, String>?,
    var distance: Double? = null
) {
    companion object {
        /**
         * Returns null unless the element is a node with both latitude and longitude set; distance
         * is a var that starts null here.
         */
        fun fromOverpassElement(element: OverpassElement): PointOfInterest? {
            // Only create POI if it's a node with valid coordinates
            return if (element.type == "node" && element.latitude != null && element.longitude != null) {
                PointOfInterest(
                    id = element.id,
                    name = element.getName(),
                    category = element.getCategory(),
                    categoryDescription = element.getCategoryDescription(),
                    latitude = element.latitude,
                    longitude = element.longitude,
                    tags = element.tags
                )
            } else {
                null
            }
        }
    }
}
