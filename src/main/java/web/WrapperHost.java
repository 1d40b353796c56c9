package web;

import android.os.Bundle;
import android.webkit.WebResourceRequest;

/** What the main WebView's bridges and clients ask of the screen that hosts it. */
public interface WrapperHost {
    void onWrapperReady();

    void notifyPageChanged();

    void onSessionResult(String ssoToken);

    void setSpinnerVisible(boolean isVisible);

    void shareText(String text);

    void updateNotificationSettings();

    void reapplyConfiguration();

    void applyLocaleAndSettings();

    void saveNotificationState(Bundle bundle);

    void launchUrl(String url);

    void interceptRequest(WebResourceRequest request);

    void onStartShowUi();

    void showSnackbar(int resId);

    void stopGeoComply();

    void onAppResumed();
}
