package app.web;

import android.net.Uri;

import com.dalribex.data.helper.model.JurisdictionResponse;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The web session the dependency graph shares: the site the WebView shows (set when the
 * jurisdiction answer loads the first page) and its jurisdiction, read by the site's API clients.
 */
public class SessionStore {
    private Uri baseUrl;
    private String jurisdiction;
    private final Collection<String> pendingLinks = new ArrayList<>();

    public void setBaseUrl(Uri baseUrl, String jurisdiction) {
        this.baseUrl = baseUrl;
        this.jurisdiction = jurisdiction;
    }

    public String getJurisdiction() {
        return jurisdiction;
    }

    public Collection<String> getPendingLinks() {
        return pendingLinks;
    }

    /** The site's root, for Retrofit; the code's own default site until a page was loaded. */
    public String getApiBaseUrl() {
        Uri uri = baseUrl != null ? baseUrl : JurisdictionResponse.Companion.getFallbackInstance().getProductionUri();
        return uri.getScheme() + "://" + uri.getEncodedAuthority() + "/";
    }
}
