/*
 * Drives the cobrowse page in a WebView by building small JavaScript snippets and running them.
 * Each public helper targets the first element with a given class name, then clicks it, sets its
 * opacity or reads its title. loadScript runs a snippet through a javascript: URL and returns no
 * result, while readMuteState uses evaluateJavascript to get one back.
 */
package sdk.cobrowse

import android.webkit.WebView

private fun WebView.loadScript(script: String) = loadUrl("javascript:$script")

private fun clickScript(element: String) = "$element.click()"

private fun opacityStyle(element: String, show: Boolean) =
    "$element.style.opacity=${if (show) "1.0" else "0.0"}"

private fun elementsByClassScript(className: String) =
    "document.getElementsByClassName(\"$className\")"

private fun indexFirst(elements: String) = "$elements[0]"

private fun attributeScript(element: String, attributeName: String) =
    "$element.getAttribute(\"$attributeName\")"

fun WebView.clickMuteButton() =
    loadScript(clickScript(indexFirst(elementsByClassScript("cobrowse-mute-button"))))

fun WebView.clickVideoButton() =
    loadScript(clickScript(indexFirst(elementsByClassScript("cobrowse-video-button"))))

fun WebView.clickFlipCamera() =
    loadScript(clickScript(indexFirst(elementsByClassScript("cobrowse-flip-camera-button"))))

/**
 * Opacity 0.0 hides the button container and the local video while they keep their place in the
 * layout.
 */
fun WebView.setButtonsOpacity(show: Boolean) {
    val buttonContainer = indexFirst(
        elementsByClassScript("cobrowse-button-container cobrowse-button-container-consumer")
    )
    loadScript(opacityStyle(buttonContainer, show))
    val localVideoElement = indexFirst(
        elementsByClassScript("cobrowse-local-video cobrowse-local-video-consumer")
    )
    loadScript(opacityStyle(localVideoElement, show))
}

// Reports true unless the mute button's title contains "muted"
fun WebView.readMuteState(block: (Boolean) -> Unit) =
    evaluateJavascript(
        attributeScript(
            indexFirst(elementsByClassScript("cobrowse-mute-button")),
            "title"
        )
    ) {
        // The result arrives as a JSON-encoded string, so a missing button or title gives "null"
        // and reports true.
        block(!it.contains("muted"))
    }
