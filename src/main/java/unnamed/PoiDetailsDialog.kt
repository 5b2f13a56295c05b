/*
 * Shows the full details of a point of interest in a Material alert dialog, rebuilt from the
 * fragment arguments. The companion's create flattens a PointOfInterest into a Bundle, and
 * onCreateDialog reads it back, fills the inflated binding and wires the copy and cancel buttons.
 * Tag values become sorted lines of text, and values that look like phone numbers or web addresses
 * get clickable spans that launch dial or view intents. The binding exists from onCreateDialog
 * until onDestroyView clears it, so it may only be read in between.
 */
package unnamed

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.obdera.oruxmaps.data.overpass.PointOfInterest
import com.obdera.oruxmapsbeta.R
import java.util.Locale

/**
 * Diálogo que muestra los detalles completos de un punto de interés
 */
class PoiDetailsDialog : DialogFragment() {

    private var _binding: PoiDetailsBinding? = null
    /**
     * Throws if it is read before onCreateDialog inflates the binding or after onDestroyView
     * clears it.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The content view reaches the dialog through setView in onCreateDialog, so the fragment
        // itself supplies no view.
        return null // No usamos el layout de DialogFragment directamente
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The binding is inflated here because its root is handed to the dialog builder, and it
        // must exist before populateViews and setupClickListeners run.
        _binding = PoiDetailsBinding.inflate(layoutInflater)

        val poi = readPoiFromArguments()
        populateViews(poi)
        setupClickListeners(poi)

        return MaterialAlertDialogBuilder(requireContext())
            .setView(binding.root)
            .create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Mirrors create. Missing strings become "", and tags become null when they are absent.
     * Distance is null only when its key was never stored, because getDouble would return 0.0 for
     * a missing key. requireArguments throws if the dialog was built without create.
     */
    private fun readPoiFromArguments(): PointOfInterest {
        val args = requireArguments()
        @Suppress("UNCHECKED_CAST")
        return PointOfInterest(
            id = args.getLong(ARG_POI_ID),
            name = args.getString(ARG_POI_NAME) ?: "",
            category = args.getString(ARG_POI_CATEGORY) ?: "",
            categoryDescription = args.getString(ARG_POI_CATEGORY_DESC) ?: "",
            latitude = args.getDouble(ARG_POI_LATITUDE),
            longitude = args.getDouble(ARG_POI_LONGITUDE),
            tags = args.getSerializable(ARG_POI_TAGS) as? Map<String, String>,
            distance = if (args.containsKey(ARG_POI_DISTANCE)) args.getDouble(ARG_POI_DISTANCE) else null
        )
    }

    private fun populateViews(poi: PointOfInterest) {
        binding.nameText.text = poi.name
        binding.categoryText.text = poi.categoryDescription
        binding.idText.text = poi.id.toString()

        // Distancia
        if (poi.distance != null) {
            binding.distanceRow.visibility = View.VISIBLE
            // The null check above guards the `!!`.
            binding.distanceText.text = GeoMath2.INSTANCE.formatDistance(poi.distance!!)
        } else {
            binding.distanceRow.visibility = View.GONE
        }

        // Coordenadas
        binding.latitudeText.text = String.format(Locale.US, "%.6f", poi.latitude)
        binding.longitudeText.text = String.format(Locale.US, "%.6f", poi.longitude)
        binding.coordinatesText.text = GeoMath2.INSTANCE.formatCoordinates(poi.latitude, poi.longitude)

        // Tags con links interactivos
        if (poi.tags.isNullOrEmpty()) {
            binding.tagsText.text = getString(R.string.addons_no_additional_properties)
        } else {
            binding.tagsText.text = buildTagsText(poi.tags!!)
            // ClickableSpans only receive taps when the TextView has a LinkMovementMethod, so it
            // is set only on the branch that can hold spans.
            binding.tagsText.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * Removes five primary keys by exact, case-sensitive match. It then writes one "key: value"
     * line per tag, sorted by key, and places any span over the value only. For example, {name=X,
     * phone=+34 600 123 456, opening_hours=9-5} becomes "opening_hours: 9-5" and then "phone: +34
     * 600 123 456", with a dial span on the number.
     */
    private fun buildTagsText(tags: Map<String, String>): CharSequence {
        // Filtrar tags principales (name, amenity, shop, tourism, highway)
        val filteredTags = tags.filterKeys { key ->
            key !in listOf("name", "amenity", "shop", "tourism", "highway")
        }

        // When only primary keys are present, the result is the same text shown when there are no
        // tags at all.
        if (filteredTags.isEmpty()) {
            return getString(R.string.addons_no_additional_properties)
        }

        val builder = SpannableStringBuilder()

        // Sorting gives a fixed order whatever the iteration order of the deserialized map.
        filteredTags.entries.sortedBy { it.key }.forEachIndexed { index, (key, value) ->
            if (index > 0) {
                builder.append("\n")
            }

            // Agregar la clave
            builder.append("$key: ")

            // Agregar el valor con formato especial según el tipo de dato
            val start = builder.length
            builder.append(value)
            val end = builder.length

            // Detectar números de teléfono
            if (isPhoneTag(key, value)) {
                // The phone check runs first, so a value that passes both checks gets a dial span
                // and never a link.
                builder.setSpan(
                    PhoneClickSpan(value),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            // Detectar URLs/webs
            else if (isWebsiteTag(key, value)) {
                builder.setSpan(
                    UrlClickSpan(value),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        return builder
    }

    /**
     * The exact keys phone, contact:phone and telephone (any case) qualify whatever their value.
     * Other keys containing "phone" or "mobile" also need the value to pass isPhoneNumber.
     */
    private fun isPhoneTag(key: String, value: String): Boolean {
        return listOf("phone", "contact:phone", "telephone").any { it.equals(key, ignoreCase = true) } ||
               ((key.contains("phone", ignoreCase = true) || key.contains("mobile", ignoreCase = true)) && isPhoneNumber(value))
    }

    private fun isWebsiteTag(key: String, value: String): Boolean {
        // Any value that looks like a URL qualifies whatever its key, so a URL stored under an
        // unrelated key also becomes a link.
        return listOf("website", "url", "contact:website", "homepage").any { it.equals(key, ignoreCase = true) } ||
               isWebUrl(value)
    }

    /**
     * Values shorter than 7 characters are rejected before any pattern runs. For example, "612 345
     * 678" matches the 3-3-3 grouping. The custom patterns test the trimmed text, while
     * Patterns.PHONE tests it untrimmed.
     */
    private fun isPhoneNumber(text: String): Boolean {
        // Debe tener al menos 7 caracteres para ser considerado teléfono
        if (text.length < 7) return false

        // Patrones comunes de números de teléfono
        val phonePatterns = listOf(
            // Números con código de país opcional
            Regex("^\\+?[1-9]\\d{1,14}$"),
            // Números con prefijo separado por espacio o guion
            Regex("^\\+?\\d{1,4}[\\s\\-]?\\d{1,14}$"),
            // Números locales en grupos de 3-3-3/4 dígitos
            Regex("^\\d{3}[\\s\\-]?\\d{3}[\\s\\-]?\\d{3,4}$"),
            // Números con paréntesis
            Regex("^\\(\\d{3}\\)[\\s\\-]?\\d{3}[\\s\\-]?\\d{3,4}$")
        )

        return phonePatterns.any { it.matches(text.trim()) } ||
               Patterns.PHONE.matcher(text).matches()
    }

    private fun isWebUrl(text: String): Boolean {
        // The prefix checks accept some strings that WEB_URL alone would not match.
        return Patterns.WEB_URL.matcher(text).matches() ||
               text.startsWith("http://") ||
               text.startsWith("https://") ||
               text.startsWith("www.")
    }

    /**
     * Declared inner so that it can call the fragment's startActivity and requireContext. The
     * value is placed unchanged after "tel:", and a short toast appears if the intent cannot be
     * started.
     */
    private inner class PhoneClickSpan(private val phoneNumber: String) : ClickableSpan() {
        override fun onClick(widget: View) {
            try {
                val intent = Intent(Intent.ACTION_DIAL).apply {
                    data = Uri.parse("tel:$phoneNumber")
                }
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(
                    requireContext(),
                    "Can't open phone app!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private inner class UrlClickSpan(private val url: String) : ClickableSpan() {
        override fun onClick(widget: View) {
            try {
                val fullUrl = if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    "http://$url"
                } else {
                    url
                }

                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(fullUrl)
                }
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(
                    requireContext(),
                    "No se puede abrir la URL",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Both listeners capture the poi read at creation, and cancel only dismisses the dialog.
     */
    private fun setupClickListeners(poi: PointOfInterest) {
        binding.cancelButton.setOnClickListener {
            dismiss()
        }

        binding.copyButton.setOnClickListener {
            copyCoordinates(poi)
        }
    }

    private fun copyCoordinates(poi: PointOfInterest) {
        // Uses Kotlin's default Double text rather than the six-decimal display, so 40.4168 and
        // -3.7038 are copied as "40.4168, -3.7038".
        val coordinates = "${poi.latitude}, ${poi.longitude}"
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(getString(R.string.addons_coordinates_poi), coordinates)
        clipboard.setPrimaryClip(clip)

        Toast.makeText(
            requireContext(),
            getString(R.string.addons_coordinates_copied, coordinates),
            Toast.LENGTH_SHORT
        ).show()
    }

    companion object {
        /**
         * Shared by create and readPoiFromArguments, so the two must keep using the same keys.
         */
        private const val ARG_POI_ID = "poi_id"
        private const val ARG_POI_NAME = "poi_name"
        private const val ARG_POI_CATEGORY = "poi_category"
        private const val ARG_POI_CATEGORY_DESC = "poi_category_desc"
        private const val ARG_POI_LATITUDE = "poi_latitude"
        private const val ARG_POI_LONGITUDE = "poi_longitude"
        private const val ARG_POI_DISTANCE = "poi_distance"
        private const val ARG_POI_TAGS = "poi_tags"

        /**
         * Only this factory sets the arguments that readPoiFromArguments requires. Distance is
         * left out when null. Tags are left out when null or empty, and an empty map therefore
         * reads back as null. Tags are copied into a HashMap because putSerializable needs a
         * Serializable value.
         */
        fun create(poi: PointOfInterest): PoiDetailsDialog {
            return PoiDetailsDialog().apply {
                arguments = Bundle().apply {
                    putLong(ARG_POI_ID, poi.id)
                    putString(ARG_POI_NAME, poi.name)
                    putString(ARG_POI_CATEGORY, poi.category)
                    putString(ARG_POI_CATEGORY_DESC, poi.categoryDescription)
                    putDouble(ARG_POI_LATITUDE, poi.latitude)
                    putDouble(ARG_POI_LONGITUDE, poi.longitude)
                    poi.distance?.let { putDouble(ARG_POI_DISTANCE, it) }
                    poi.tags?.let { if (it.isNotEmpty()) putSerializable(ARG_POI_TAGS, HashMap(it)) }
                }
            }
        }
    }
}
