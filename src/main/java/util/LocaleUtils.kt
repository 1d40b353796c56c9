package util

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** The app's language, chosen by the site rather than the device. */
object LocaleUtils {
    /** A locale from a code like "en", "en_GB" or "en-GB". */
    @JvmStatic
    fun createLocale(code: String?): Locale {
        if (code.isNullOrEmpty()) return Locale.getDefault()
        val parts = code.split('_', '-')
        return if (parts.size > 1) Locale(parts[0], parts[1]) else Locale(parts[0])
    }

    @JvmStatic
    fun getLocale(language: String?): Locale = createLocale(language)

    /** A context whose resources use the locale. */
    @JvmStatic
    fun wrapContext(context: Context, locale: Locale): Context {
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }

    /** Puts the locale into the context's resources; returns the new configuration. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun updateLocale(context: Context, locale: Locale): Configuration {
        Locale.setDefault(locale)
        val resources = context.resources
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(locale)
        resources.updateConfiguration(configuration, resources.displayMetrics)
        return configuration
    }

    /** The jurisdiction as analytics reports it: upper case. */
    @JvmStatic
    fun formatJurisdiction(jurisdiction: String): String = jurisdiction.uppercase(Locale.ROOT)
}
