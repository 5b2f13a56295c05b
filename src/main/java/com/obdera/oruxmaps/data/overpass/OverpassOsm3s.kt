package com.obdera.oruxmaps.data.overpass

import com.google.gson.annotations.SerializedName

/**
 * Metadatos del formato OSM3S que devuelve Overpass.
 */
data class OverpassOsm3s(
    @SerializedName("timestamp_osm_base") val timestampOsmBase: String,
    @SerializedName("copyright") val copyright: String
)
