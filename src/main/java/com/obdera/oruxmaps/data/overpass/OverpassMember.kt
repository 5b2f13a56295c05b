package com.obdera.oruxmaps.data.overpass

import com.google.gson.annotations.SerializedName

/**
 * Representa un miembro de una relación OSM en una respuesta de Overpass.
 */
data class OverpassMember(
    @SerializedName("type") val type: String,
    @SerializedName("ref") val ref: Long,
    @SerializedName("role") val role: String
)
