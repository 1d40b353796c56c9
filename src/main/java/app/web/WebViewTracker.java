/*
 * Writes attribution cookies for the page a WebView currently shows, using a parameter map
 * supplied earlier through setParams. applyTracking does nothing until that map is set. It then
 * walks each key, sets cookies on the page URL for recognised keys, and collects a name=value
 * entry for each one. The entries are finally stored together in one TrackingTags cookie.
 */
package app.web;

import android.text.TextUtils;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import util.CookieUtils;

public final class WebViewTracker {

    /**
     * Stays null until setParams is called. Keys not matched in applyTracking are ignored.
     */
    private Map<String, Object> params;

    public void applyTracking(WebView webView) {
        if (params == null) {
            return;
        }
        String url = webView.getUrl();
        // Entries follow the map's iteration order, which the supplied Map implementation decides.
        Collection<String> fetchedKeys = new ArrayList<>();

        // cookie max-age: 45 days, in seconds
        long maxEventSize = TimeUnit.SECONDS.convert(45, TimeUnit.DAYS);
        // maxEventSize is the cookie max-age, 45 × 86,400 = 3,888,000 seconds, shared by every
        // buildCookieWithMaxAge call here.
        for (String key : params.keySet()) {
            switch (key) {
                case "rfr":
                    String paramPartner = "partner";
                    // For rfr 42 this gives pi=partner42, while PI and rfr both hold the bare 42.
                    String paramPartnerValue = paramPartner + params.get("rfr");
                    String additionalData = CookieUtils.buildCookieWithMaxAge(url, "PI", String.valueOf(params.get("rfr")), maxEventSize);
                    CookieUtils.setCookie(url, additionalData);
                    additionalData = CookieUtils.buildCookieWithMaxAge(url, "pi", paramPartnerValue, maxEventSize);
                    CookieUtils.setCookie(url, additionalData);
                    additionalData = CookieUtils.buildCookieWithMaxAge(url, "rfr", String.valueOf(params.get("rfr")), maxEventSize);
                    CookieUtils.setCookie(url, additionalData);
                    fetchedKeys.add(String.format("%1$s=%2$s", "rfr", params.get(key)));
                    break;
                case "bid":
                    // bid and media_source use buildCookie, with no max-age argument.
                    String bidData = CookieUtils.buildCookie(url, "bid", String.valueOf(params.get("bid")));
                    CookieUtils.setCookie(url, bidData);

                    fetchedKeys.add(String.format("%1$s=%2$s", key, params.get(key)));
                    break;
                case "media_source":
                    // Renamed to pid in both the cookie and the tag entry, so media_source=abc
                    // yields pid=abc.
                    String value = "pid";
                    String pidData = CookieUtils.buildCookie(url, value, String.valueOf(params.get(key)));
                    CookieUtils.setCookie(url, pidData);

                    fetchedKeys.add(String.format("%1$s=%2$s", value, params.get(key)));
                    break;
                case "promotionCode":
                    // One promotion value is written under two names, spi and UI.
                    String promotionCodeName = "spi";
                    String promotionCodeData = CookieUtils.buildCookieWithMaxAge(url, promotionCodeName, String.valueOf(params.get(key)), maxEventSize);
                    CookieUtils.setCookie(url, promotionCodeData);
                    String promotionCodeName2 = "UI";
                    promotionCodeData = CookieUtils.buildCookieWithMaxAge(url, promotionCodeName2, String.valueOf(params.get(key)), maxEventSize);
                    CookieUtils.setCookie(url, promotionCodeData);
                    fetchedKeys.add(String.format("%1$s=%2$s", key, params.get(key)));
                    break;
                case "sid":
                    // sid sets no cookie of its own and appears only in TrackingTags.
                    fetchedKeys.add(String.format("%1$s=%2$s", key, params.get(key)));
                    break;
            }
        }
        // An empty or unrelated map writes nothing. With rfr=42 and sid=7 the tag becomes
        // rfr=42&sid=7, in iteration order.
        if (!fetchedKeys.isEmpty()) {
            String TrackingTags = "TrackingTags";
            String trackingTag = CookieUtils.buildCookieWithMaxAge(url, TrackingTags, TextUtils.join("&", fetchedKeys), maxEventSize);
            CookieUtils.setCookie(url, trackingTag);
        }
    }

    /**
     * Stores the reference as given, so later changes to the map affect the next applyTracking
     * call.
     */
    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
