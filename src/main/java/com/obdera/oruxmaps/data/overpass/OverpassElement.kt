/*
 * Holds one OSM element parsed from an Overpass JSON response and turns its tags into display
 * text. getCategory checks tag keys in a fixed priority order and returns either a fixed internal
 * category or the raw tag value. getCategoryDescription maps that category to a localized string.
 * For hiking and cycling it looks at the tags again to choose a finer label, and for unknown
 * categories it formats a tag value. Both getCategoryDescription and getName read Android string
 * resources through AppContextHolder.getApplication().
 */
package com.obdera.oruxmaps.data.overpass

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.obdera.oruxmaps.AppContextHolder
import com.obdera.oruxmapsbeta.R

/**
 * Representa un elemento OSM de una respuesta de Overpass.
 */
data class OverpassElement(
    @SerializedName("type") val type: String,
    @SerializedName("id") val id: Long,
    @SerializedName("lat") val latitude: Double? = null,
    @SerializedName("lon") val longitude: Double? = null,
    @SerializedName("tags") val tags: Map<String, String>? = null,
    @SerializedName("nodes") val nodes: List<Long>? = null,
    @SerializedName("members") val members: List<OverpassMember>? = null
) {

    /**
     * Devuelve el nombre legible y localizado de la categoría. Si la categoría no
     * tiene texto propio, se formatea el valor de la etiqueta correspondiente.
     */
    @Throws(Exception::class)
    fun getCategoryDescription(): String {
        // The priority order in getCategory decides which branch runs here. For example, tags
        // {natural=peak, amenity=shelter} give "peak", not "hiking".
        val category = getCategory()
        // Every branch needs this context, so the application context must be obtainable before
        // any description is asked for.
        val context: Context = AppContextHolder.getApplication()
        return when (category) {
            "cave_entrance" -> context.getString(R.string.addons_cave_entrance)
            "forest" -> context.getString(R.string.addons_forest)
            "geyser" -> context.getString(R.string.addons_geyser)
            "hiking" -> when {
                // These checks run in the same key order as getCategory's hiking rules, so the
                // first match wins. With highway=path and route=hiking the label is the path one.
                tags?.get("highway") == "path" -> context.getString(R.string.addons_path)
                tags?.get("highway") == "footway" -> context.getString(R.string.addons_footway)
                tags?.get("highway") == "bridleway" -> context.getString(R.string.addons_bridleway)
                tags?.get("highway") == "track" -> context.getString(R.string.addons_track)
                // When the route tag is missing, the lookup yields null, which is not in the list,
                // so the check is false.
                tags?.get("route") in listOf("hiking", "foot", "walking") -> context.getString(R.string.addons_path_route)
                tags?.get("tourism") == "information" -> context.getString(R.string.addons_information)
                tags?.get("tourism") == "viewpoint" -> context.getString(R.string.addons_viewpoint)
                tags?.get("tourism") == "picnic_site" -> context.getString(R.string.addons_picnic_site)
                tags?.get("amenity") == "shelter" -> context.getString(R.string.addons_shelter)
                tags?.get("man_made") == "survey_point" -> context.getString(R.string.addons_survey_point)
                else -> context.getString(R.string.addons_hiking)
            }
            "national_park" -> context.getString(R.string.addons_national_park)
            "saddle" -> context.getString(R.string.addons_saddle)
            "spring" -> context.getString(R.string.addons_spring)
            "bay" -> context.getString(R.string.addons_bay)
            "peak" -> context.getString(R.string.addons_peak)
            "rock" -> context.getString(R.string.addons_rock)
            "tree" -> context.getString(R.string.addons_tree)
            "beach" -> context.getString(R.string.addons_beach)
            "hot_spring" -> context.getString(R.string.addons_hot_spring)
            "cliff" -> context.getString(R.string.addons_cliff)
            "ridge" -> context.getString(R.string.addons_ridge)
            "stone" -> context.getString(R.string.addons_rock)
            "water" -> context.getString(R.string.addons_water)
            "nature_reserve" -> context.getString(R.string.addons_nature_reserve)
            "volcano" -> context.getString(R.string.addons_volcano)
            "protected_area" -> context.getString(R.string.addons_protected_area)
            "coastline" -> context.getString(R.string.addons_coastline)
            "cycling" -> when {
                // This mirrors getCategory's cycling order: amenity, shop, highway, the cycleway
                // key, then route. Tags {highway=cycleway, cycleway=lane} therefore give the
                // cycleway label, not cycleway2.
                tags?.get("amenity") == "bicycle_parking" -> context.getString(R.string.addons_bicycle_parking)
                tags?.get("amenity") == "bicycle_rental" -> context.getString(R.string.addons_bicycle_rental)
                tags?.get("amenity") == "bicycle_repair_station" -> context.getString(R.string.addons_bicycle_repair_station)
                tags?.get("shop") == "bicycle" -> context.getString(R.string.addons_bicycle_shop)
                tags?.get("highway") == "cycleway" -> context.getString(R.string.addons_cycleway)
                // This matches the cycleway key with any value, for example cycleway=lane.
                tags?.containsKey("cycleway") == true -> context.getString(R.string.addons_cycleway2)
                tags?.get("route") == "bicycle" -> context.getString(R.string.addons_route_bike)
                else -> context.getString(R.string.addons_cycling)
            }
            "wetland" -> context.getString(R.string.addons_wetland)
            else -> {
                // The raw value comes from the first key present in this order, which can differ
                // from the key that set the category. For example, {natural=glacier,
                // amenity=bench} has category "glacier" but formats "bench".
                val raw = when {
                    tags?.containsKey("amenity") == true -> tags["amenity"]
                    tags?.containsKey("shop") == true -> tags["shop"]
                    tags?.containsKey("tourism") == true -> tags["tourism"]
                    tags?.containsKey("leisure") == true -> tags["leisure"]
                    tags?.containsKey("historic") == true -> tags["historic"]
                    tags?.containsKey("natural") == true -> tags["natural"]
                    else -> "otro"
                }
                // The category is used only if the chosen tag's value is null. Example:
                // amenity=drinking_water gives "Drinking Water".
                formatCategoryName(raw ?: category)
            }
        }
    }

    /**
     * Devuelve el nombre del elemento (tag "name").
     * Si no hay tag "name", usa "name:en". Si tampoco existe, usa el tag "brand".
     * Si ninguno de los anteriores está disponible, devuelve el texto localizado de "sin nombre".
     */
    @Throws(Exception::class)
    fun getName(): String {
        // Each fallback applies only when the previous tag is absent or null. With no tags at all,
        // the localized no-name string is returned.
        return tags?.get("name") ?: tags?.get("name:en") ?: tags?.get("brand") ?: AppContextHolder.getApplication().getString(R.string.no_name)
    }

    /**
     * Devuelve la categoría canónica interna del elemento, deducida de sus etiquetas OSM.
     */
    fun getCategory(): String {
        // 1. Clave "natural"
        tags?.let { tagsMap ->
            if (tagsMap.containsKey("natural")) {
                // Any natural tag wins over every other rule, and its value becomes the category
                // directly. That is how peak, spring or water reach their own labels. The
                // "natural" fallback is used only for a null value.
                return tagsMap["natural"] ?: "natural"
            }
        }

        // 2. Boundary: national_park
        tags?.let { tagsMap ->
            if (tagsMap.containsKey("boundary") && tagsMap["boundary"] == "national_park") {
                // This needs the exact value national_park. Other boundary values fall through to
                // later rules.
                return "national_park"
            }
        }

        // 3. Protection title
        tags?.let { tagsMap ->
            if (tagsMap.containsKey("protection_title")) {
                // Only the presence of the key matters, not its value.
                return "protected_area"
            }
        }

        // 4. Ciclista
        tags?.let { tagsMap ->
            if (tagsMap.containsKey("amenity") && tagsMap["amenity"] in listOf("bicycle_parking", "bicycle_rental", "bicycle_repair_station")) {
                // The cycling rules run before the hiking rules, so {highway=track, cycleway=lane}
                // is classed as cycling.
                return "cycling"
            }
        }
        tags?.let { tagsMap ->
            if (tagsMap.containsKey("shop") && tagsMap["shop"] == "bicycle") {
                return "cycling"
            }
        }
        tags?.let { tagsMap ->
            if (tagsMap.containsKey("highway") && tagsMap["highway"] == "cycleway") {
                return "cycling"
            }
        }
        tags?.let { tagsMap ->
            if (tagsMap.containsKey("cycleway")) {
                return "cycling"
            }
        }
        tags?.let { tagsMap ->
            if (tagsMap.containsKey("route") && tagsMap["route"] == "bicycle") {
                return "cycling"
            }
        }

        // 5. Senderista (hiking)
        tags?.let { tagsMap ->
            if (tagsMap.containsKey("highway") && tagsMap["highway"] in listOf("path", "footway", "bridleway", "track")) {
                // Reached only when no earlier rule matched. A cycleway value for highway was
                // already taken by the cycling rules.
                return "hiking"
            }
        }
        tags?.let { tagsMap ->
            if (tagsMap.containsKey("route") && tagsMap["route"] in listOf("hiking", "foot", "walking")) {
                return "hiking"
            }
        }
        tags?.let { tagsMap ->
            if (tagsMap.containsKey("tourism") && tagsMap["tourism"] in listOf("information", "viewpoint", "picnic_site")) {
                return "hiking"
            }
        }
        tags?.let { tagsMap ->
            if (tagsMap.containsKey("amenity") && tagsMap["amenity"] == "shelter") {
                return "hiking"
            }
        }
        tags?.let { tagsMap ->
            if (tagsMap.containsKey("man_made") && tagsMap["man_made"] == "survey_point") {
                return "hiking"
            }
        }

        // 6. Otros tags comunes
        tags?.let { tagsMap ->
            if (tagsMap.containsKey("amenity")) {
                // The generic keys return their own value as the category. For example,
                // amenity=cafe gives "cafe", while amenity=shelter was already caught as hiking.
                return tagsMap["amenity"] ?: "amenity"
            }
        }
        tags?.let { tagsMap ->
            if (tagsMap.containsKey("shop")) {
                return tagsMap["shop"] ?: "shop"
            }
        }
        tags?.let { tagsMap ->
            if (tagsMap.containsKey("tourism")) {
                return tagsMap["tourism"] ?: "tourism"
            }
        }
        tags?.let { tagsMap ->
            if (tagsMap.containsKey("leisure")) {
                return tagsMap["leisure"] ?: "leisure"
            }
        }
        tags?.let { tagsMap ->
            if (tagsMap.containsKey("historic")) {
                return tagsMap["historic"] ?: "historic"
            }
        }
        // Returned when tags is null or none of the checked keys is present.
        return "other"
    }

    private fun formatCategoryName(name: String): String {
        // Underscores become spaces, and then each space-separated word gets a title-cased first
        // character. For example, "fast_food" becomes "Fast Food". Empty words from doubled spaces
        // stay empty, and the rest of each word is left unchanged.
        return name.replace("_", " ").split(" ").joinToString(" ") { word ->
            word.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        }
    }
}
