/*
 * Builds the spoken accessibility text for a tree of structured-content JSON objects.
 * listAllAnnouncement walks a node and its "elements" children, picks one label per node and turns
 * it into a type-specific phrase through buildAnnouncement, which relies on hasLink and
 * linkElement to inspect the node's "click" actions. asAccessibilityString then drops blank
 * phrases and joins the rest. getSCAccessibilityAnnounce wraps that text in a single-element
 * string, or, for a carousel that has elements, reports only the element count. All wording comes
 * from string resources read through the given Context.
 */
package structuredcontent.accessibility

import android.content.Context
import app.structuredcontent.R
import org.json.JSONArray
import org.json.JSONObject

internal fun JSONObject.asAccessibilityString(context: Context): String {
    // Unknown node types produce an empty phrase, which is dropped here; the rest are joined with
    // joinToString's default ", " separator.
    return listAllAnnouncement(context).filter(String::isNotBlank).joinToString()
}

internal fun JSONArray.asSequence() = sequence {
    for (i in 0 until length())
        yield(opt(i))
}

internal fun JSONObject.optStringOrNull(key: String): String? {
    // optString returns an empty string for a missing key, so a missing value and a blank value
    // both become null.
    return optString(key).takeIf { it.isNotBlank() }
}

internal fun JSONObject.isCarousel() = optString("type") == "carousel"

internal fun JSONObject.elementsCount() = optJSONArray("elements")?.length() ?: 0

private val mediaTypes = listOf("map", "image")

/**
 * An image gets its first click action so the link's name can be spoken, while a map only reports
 * whether any link exists. Missing or unrecognized types return "".
 */
internal fun JSONObject.buildAnnouncement(context: Context, accessibilityTitle: String) =
    when (optString("type")) {
        "image" -> context.buildLinkedAnnouncement(
            R.string.lp_accessibility_sc_image,
            accessibilityTitle,
            linkElement()
        )

        "map" -> context.buildLinkedAnnouncement(
            R.string.lp_accessibility_sc_map,
            accessibilityTitle,
            hasLink()
        )

        "button" -> context.buildButtonAnnouncement(accessibilityTitle, hasLink())
        "link", "navigate" -> "$accessibilityTitle, ${context.getString(R.string.lp_accessibility_sc_link)}"
        "text" -> "${context.getString(R.string.lp_accessibility_sc_text)}, $accessibilityTitle"
        else -> ""
    }

internal fun Context.buildButtonAnnouncement(title: String, hasLink: Boolean) =
    buildString {
        append(title)
        append(", ")
        if (hasLink) append(getString(R.string.lp_accessibility_sc_link)) else append(
            getString(R.string.lp_accessibility_sc_button)
        )
    }

internal fun Context.buildLinkedAnnouncement(
    prefixResource: Int,
    title: String,
    linkedObject: JSONObject?
) =
    buildString {
        append(getString(prefixResource))

        // The title is skipped when it equals the linked object's name, so it is not spoken twice.
        // For example, an image titled "Home" whose first action is a link named "Home" gives
        // "<image>, Home" rather than "<image>, Home, Home".
        if (title.isNotBlank() && title != linkedObject?.optString("name")) {
            append(", ")
            append(title)
        }

        if (linkedObject != null) {
            append(", ")
            // A link falls back from its name to its uri, and a navigate action falls back from
            // its name to "la lo". Any other action type, or a link with neither value, falls back
            // to the generic link word.
            append(
                when (linkedObject.optString("type")) {
                    "link" -> linkedObject.optStringOrNull("name") ?: linkedObject.optStringOrNull(
                        "uri"
                    )

                    "navigate" -> linkedObject.optStringOrNull("name")
                        ?: "${linkedObject.optString("la")} ${linkedObject.optString("lo")}"

                    else -> null
                } ?: getString(R.string.lp_accessibility_sc_link)
            )
        }
    }

internal fun Context.buildLinkedAnnouncement(
    prefixResource: Int,
    title: String,
    linkedObject: Boolean
) =
    buildString {
        append(getString(prefixResource))

        if (title.isNotBlank()) {
            append(", ")
            append(title)
        }

        if (linkedObject) {
            append(", ")
            append(getString(R.string.lp_accessibility_sc_link))
        }
    }

/**
 * This is false when "click" or "actions" is missing. Array entries that are not objects are
 * ignored.
 */
internal fun JSONObject.hasLink() =
    optJSONObject("click")?.optJSONArray("actions")?.asSequence()
        ?.filterIsInstance<JSONObject>()
        ?.map { it.optString("type") }
        ?.any { it == "link" || it == "navigate" }
        ?: false

/**
 * This returns the first object action of any type, or null if there is none.
 * buildLinkedAnnouncement then chooses the wording from that action's type.
 */
internal fun JSONObject.linkElement() =
    optJSONObject("click")?.optJSONArray("actions")?.asSequence()
        ?.filterIsInstance<JSONObject>()
        ?.firstOrNull()

internal fun JSONObject.listAllAnnouncement(context: Context): List<String> {
    val accessibilityText = mutableListOf<String>()

    // Only the first non-blank of tooltip, title and text is announced.
    listOf(
        optString("tooltip"),
        optString("title"),
        optString("text")
    ).filter { it.isNotBlank() }.take(1).forEach { accessibilityTitle ->
        accessibilityText.add(buildAnnouncement(context, accessibilityTitle))
    }

    // Map and image nodes without any label still get announced, using only their prefix and link
    // part.
    if (accessibilityText.isEmpty() && mediaTypes.contains(optString("type"))) {
        accessibilityText.add(buildAnnouncement(context, ""))
    }

    // Each node's children are appended after the node's own phrase at every level, so
    // announcements follow depth-first pre-order.
    return accessibilityText + (optJSONArray("elements")?.asSequence()
        ?.filterIsInstance<JSONObject>()?.map { it.listAllAnnouncement(context) }
        ?.flatten()?.toList() ?: emptyList()
            )
}

internal fun JSONObject.getSCAccessibilityAnnounce(context: Context): String {
    val totalCount = elementsCount()
    // For example, a carousel with 3 elements yields the plural string with 3, and none of its
    // elements' content is read.
    return when {
        isCarousel().not() -> {
            context.getString(R.string.lp_sc_single_element, asAccessibilityString(context))
        }

        // A carousel with no elements is announced the same way as a single element.
        totalCount < 1 -> {
            context.getString(R.string.lp_sc_single_element, asAccessibilityString(context))
        }

        else -> context.getString(
            R.string.lp_sc_plural_elements,
            totalCount
        )
    }
}
