package com.obdera.oruxmaps.data.overpass

/**
 * POI search parameters
 */
data class PoiSearchParams(
    val southLatitude: Double,
    val westLongitude: Double,
    val northLatitude: Double,
    val eastLongitude: Double,
    val categories: List<String> = emptyList(),
    val textQuery: String = "",
    val maxResults: Int = 100
)
