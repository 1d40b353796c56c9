package base;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.di.FragmentModule;
import butterknife.ButterKnife;
import com.dalribex.MainApplication;
import di.FragmentInjector;

/**
 * Base of the app's fragments: injected from the application's graph when attached, its view is
 * a WebView (made with the fragment, so it is there from onCreate on) unless a subclass inflates
 * its own, and ButterKnife binds the subclass's views.
 */
public class BaseFragment extends Fragment {
    private WebView webView;

    protected void injectDependencies(FragmentInjector injector) {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        MainApplication application = (MainApplication) context.getApplicationContext();
        injectDependencies(application.getComponent().fragmentInjector(new FragmentModule(this)));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(requireContext());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (webView.getParent() != null) ((ViewGroup) webView.getParent()).removeView(webView);
        return webView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
    }

    public WebView getWebView() {
        return webView;
    }

    public boolean hasWebView() {
        return webView != null;
    }

    public boolean isWebViewAvailable() {
        return webView != null && isAdded();
    }

    /** Added and shown (not hidden). */
    public boolean isAttached() {
        return isAdded() && !isHidden();
    }

    /** The page finished loading, so scripts can run in it. */
    public boolean isReady() {
        return isWebViewAvailable() && !isPageLoading();
    }

    public boolean isPageLoading() {
        return webView != null && webView.getProgress() < 100;
    }

    public Activity getHostActivity() {
        return getActivity();
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }
}
