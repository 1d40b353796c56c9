/*
 * Receives marketing tracking calls from page JavaScript and forwards their arguments to the
 * tracker taken from the hosting MainActivity. Deposit, first-deposit and registration calls each
 * map to one tracker method, while login tracking is accepted and ignored.
 */
package com.dalribex.wrapper.js;

import android.webkit.JavascriptInterface;

import app.session.AuthFacade;

import base.BaseFragment;

import com.dalribex.ui.MainActivity;

public final class MarketingApi {

    private final AuthFacade tracker;

    public MarketingApi(BaseFragment fragment) {
        // Casts the host activity, so a fragment not hosted by a MainActivity makes construction
        // throw ClassCastException.
        this.tracker = ((MainActivity) fragment.getHostActivity()).getLogger();
    }

    @JavascriptInterface
    public void trackDepositEvent(final double value, final String currency, final String transactionId, final String utmSource,
                                  final String utmMedium, final String utmCampaign, final String variation) {
        // Argument order differs from this method's signature: transactionId is passed before
        // currency.
        tracker.trackEvent(value, transactionId, currency, utmSource, utmMedium, utmCampaign, variation);
    }

    @JavascriptInterface
    public void trackFirstDepositEvent(final double value, final String currency, final String transactionId, final String utmSource,
                                       final String utmMedium, final String utmCampaign, final String variation) {
        // Takes the same arguments and reordering as trackDepositEvent but calls
        // trackEventIfAllowed instead.
        tracker.trackEventIfAllowed(value, transactionId, currency, utmSource, utmMedium, utmCampaign, variation);
    }

    @JavascriptInterface
    public void trackRegistrationEvent(final String uniqueIdentifier, final String utmSource, final String utmMedium,
                                       final String utmCampaign, final String walletId) {
        tracker.trackEventWithParams(uniqueIdentifier, utmSource, utmMedium, utmCampaign, walletId);
    }

    @JavascriptInterface
    public void trackLoginEvent(final String source, final String medium, final String campaign, final String variation) {
        // No-op.
    }
}
