/*
 * Turns a JSON object into an element by dispatching on its "type" string, and separately tests
 * whether a container JSON has no children. Both methods log and swallow JSONException rather than
 * throwing, so callers get null or false on malformed input.
 */
package action

import app.logging.Logger
import basicelements.ButtonElement
import basicelements.ImageElement
import basicelements.MapElement
import basicelements.TextElement
import complexelements.CarouselElement
import complexelements.ContainerElement
import complexelements.QuickRepliesElement
import elements.Element
import org.json.JSONException
import org.json.JSONObject

class ElementParser {
	companion object {
        /**
         * Returns null when the input is null, when "type" is not one of the listed values, or
         * when reading "type" or building the element raises JSONException; both "vertical" and
         * "horizontal" become a ContainerElement.
         */
        fun parseElement(jsonObject: JSONObject?): Element? {
			var element: Element? = null
			try {
				if (jsonObject != null) {
					val type = jsonObject.getString("type")
					when (type) {
						"text" -> element = TextElement(jsonObject)
						"quickReplies" -> element = QuickRepliesElement(jsonObject)
						"button" -> element = ButtonElement(jsonObject)
						"image" -> element = ImageElement(jsonObject)
						"carousel" -> element = CarouselElement(jsonObject)
						"vertical" -> element = ContainerElement(jsonObject)
						"horizontal" -> element = ContainerElement(jsonObject)
						"map" -> element = MapElement(jsonObject)
					}
				}
			} catch (e: JSONException) {
				Logger.warn(
					"ElementParser",
					"parse: Error parsing json. Either missing mandatory element or incorrect json. jsonObject: $e"
				)
			}
			return element
		}

		/**
		 * Checks whether the json is a container with zero elements.
		 *
		 * @param jsonObject
		 * the container json object
		 * @return true if the json is a container with zero elements, false otherwise
		 */
        fun isEmptyContainer(jsonObject: JSONObject?): Boolean {
			try {
				if (jsonObject != null) {
					val type = jsonObject.getString("type")
					if (type == "vertical" || type == "horizontal") {
						// A container without an "elements" array throws here and ends as false,
						// the same result as a non-container.
						val elements = jsonObject.getJSONArray("elements")
						return elements.length() == 0
					}
				}
			} catch (e: JSONException) {
				Logger.warn(
					"ElementParser",
					"parse: Error parsing json. Either missing mandatory element or incorrect json. jsonObject: $e"
				)
			}
			return false
		}
	}
}
