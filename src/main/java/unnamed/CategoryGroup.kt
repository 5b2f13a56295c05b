package unnamed

/**
 * A group of POI categories of the search screen: its key, shown name and icon, the search terms
 * used when no subcategory is chosen, and its subcategories.
 */
data class CategoryGroup(
    val key: String,
    val name: String,
    val icon: String,
    val defaultTerms: String,
    val subcategories: List<PoiSubcategory> = emptyList()
)
