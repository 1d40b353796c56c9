/*
 * Chooses the host domain string for a given account number. It picks a QA or a regular domain
 * from string resources based on the account number's prefix. It falls back to a fixed default,
 * with a warning, when the context or account is missing or the resource is empty.
 */
package app.domain;

import android.content.Context;
import android.text.TextUtils;

import logging.Logger;
import ui.strings.StringIds;

public class DomainBuilder {

    private static String DEFAULT_DOMAIN = "adminlogin.evdedex.net";

    public static String getCsdsDomain(Context context, String accountNumber) {
        String csdsDomain = null;
        if (context != null && !TextUtils.isEmpty(accountNumber)) {
            // Account numbers beginning with "qa" or "le" read the QA resource; every other
            // non-empty value reads the regular one.
            if (accountNumber.startsWith("qa") || accountNumber.startsWith("le")) {
                csdsDomain = context.getResources().getString(StringIds.csds_qa_url);
            } else {
                csdsDomain = context.getResources().getString(StringIds.csds_url);
            }
            // An empty resource string also leads to the default domain, so this method never
            // returns null or an empty string.
            if (TextUtils.isEmpty(csdsDomain)) {
                csdsDomain = DEFAULT_DOMAIN;
                Logger.instance.warn("DomainBuilder", "getCsdsDomain: could not get domain from resources. Using default domain");
            }
        } else {
            csdsDomain = DEFAULT_DOMAIN;
            Logger.instance.warn("DomainBuilder", "getCsdsDomain: context or brandId is empty. Using default domain");
        }
        return csdsDomain;
    }
}
