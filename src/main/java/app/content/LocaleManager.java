/*
 * Keeps one lazily created holder of the app's locale, normalized language and country, which
 * refresh reads from resources, plus an optional language tag override. getLocale returns null
 * until refresh has run, and DateUtil reads that locale for each formatter it builds.
 * getLanguageTag prefers the override and otherwise joins language and country.
 */
package app.content;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import java.util.Locale;

public class LocaleManager {
    private static LocaleManager instance;

    private Locale locale;
    private String language;
    private String country;
    private String languageOverride;

    private LocaleManager() {}

    public static LocaleManager getInstance() {
        if (instance == null) {
            instance = new LocaleManager();
        }
        return instance;
    }

    public void clearLanguageOverride() {
        languageOverride = null;
    }

    public String getInputLanguage(Context context) {
        String inputLanguage = null;
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no current input subtype, the default locale's language is used; on API 24+ the
        // subtype's language tag is returned, and on older versions its legacy locale string.
        InputMethodSubtype router = imm.getCurrentInputMethodSubtype();
        if (router != null) {
            inputLanguage = Build.VERSION.SDK_INT >= 24 ? router.getLanguageTag() : router.getLocale();
        } else {
            inputLanguage = Locale.getDefault().getLanguage();
        }
        return inputLanguage;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getLanguageTag() {
        // A non-empty override replaces the computed tag entirely. Otherwise language "iw"
        // refreshed with country "IL" yields "he-IL", and before any refresh both parts read
        // "null".
        if (!TextUtils.isEmpty(languageOverride)) {
            return languageOverride;
        }
        return language + "-" + country;
    }

    public void refresh(Context context) {
        Resources resources = context.getResources();
        // The country always comes from configuration.locale, while on API 24+ the locale is the
        // first entry of the locale list.
        country = resources.getConfiguration().locale.getCountry();

        // Init locale
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = resources.getConfiguration().getLocales().get(0);
        } else {
            locale = resources.getConfiguration().locale;
        }
        language = normalizeLanguage(locale.getLanguage());
    }

    /**
     * Maps the legacy Java codes iw, in and ji to he, id and yi, ignoring case; any other code
     * passes through unchanged.
     */
    private String normalizeLanguage(String language) {
        if (language.equalsIgnoreCase("iw")) {
            return "he";
        } else if (language.equalsIgnoreCase("in")) {
            return "id";
        } else if (language.equalsIgnoreCase("ji")) {
            return "yi";
        }
        return language;
    }

    public void setLanguageOverride(String languageTag) {
        this.languageOverride = languageTag;
    }
}
