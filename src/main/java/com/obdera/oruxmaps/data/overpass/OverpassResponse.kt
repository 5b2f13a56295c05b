package com.obdera.oruxmaps.data.overpass

import com.google.gson.annotations.SerializedName

/**
 * Data class for Overpass API response
 */
data class OverpassResponse(
    @SerializedName("version")
    val version: Double,
    @SerializedName("generator")
    val generator: String,
    @SerializedName("osm3s")
    val osm3s: OverpassOsm3s,
    @SerializedName("elements")
    val elements: List<OverpassElement>
)
