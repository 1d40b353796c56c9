package util

import android.net.Uri
import android.webkit.CookieManager

/** Cookies of the WebView's cookie jar. A cookie text is "name=value; attributes". */
object CookieUtils {
    @JvmStatic
    fun setCookie(url: String?, cookie: String?) {
        CookieManager.getInstance().setCookie(url, cookie)
    }

    /** "name=value" scoped to the url's host, for the whole site. */
    @JvmStatic
    fun buildCookie(url: String, name: String, value: String?): String =
        "$name=$value; domain=${Uri.parse(url).host}; path=/"

    @JvmStatic
    fun buildCookieWithMaxAge(url: String, name: String, value: String?, maxAgeSeconds: Long): String =
        buildCookie(url, name, value) + "; max-age=$maxAgeSeconds"

    /** Value of a Cookie request header carrying one cookie. */
    @JvmStatic
    fun createCookieHeader(url: String, name: String, value: String?): String = "$name=$value"

    /** Value of the named cookie the jar holds for the url, or null. */
    @JvmStatic
    fun getCookie(url: String, name: String): String? =
        CookieManager.getInstance().getCookie(url)?.split(";")
            ?.map { it.trim() }
            ?.firstOrNull { it.startsWith("$name=") }
            ?.substringAfter('=')

    /** The url's query parameter, or null. */
    @JvmStatic
    fun getParameter(url: String?, name: String): String? = url?.let { Uri.parse(it).getQueryParameter(name) }

    /** The cookie consent categories the site asks for; consent is full when all are active. */
    private val consentCategories = listOf("essential", "performance", "functional", "advertising")

    @JvmStatic
    fun allCategoriesEnabled(activeCategories: List<String>): Boolean = activeCategories.containsAll(consentCategories)
}
