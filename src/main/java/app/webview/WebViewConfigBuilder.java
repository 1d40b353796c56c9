package app.webview;

import android.content.Context;

import androidx.annotation.NonNull;

import app.layout.RuntimeConfig;
import app.layout.WebViewDelegate;
import app.support.ClientFactory;
import app.support.Configurator;
import app.support.ObjectFactory;

/**
 * Setters may be called in any order and more than once, and the last value wins. Values that are
 * never set reach the config as null.
 */
public class WebViewConfigBuilder {

    private WebViewDelegate webViewDelegate;
    private Configurator configurator;
    private ObjectFactory<com.urbanairship.webkit.b_2> webViewProvider;
    private ClientFactory clientFactory;
    private final RuntimeConfig runtimeConfig;
    private final WebViewConfigListener listener;

    public WebViewConfigBuilder(@NonNull RuntimeConfig runtimeConfig, @NonNull WebViewConfigListener listener) {
        this.runtimeConfig = runtimeConfig;
        this.listener = listener;
    }

    /**
     * Each call builds a new config from the current values and hands it to the listener before
     * returning. Later setter calls do not change configs already delivered.
     */
    public void attach(@NonNull Context context) {
        // Argument order must match the WebViewConfig constructor, which differs from this class's
        // field order.
        WebViewConfig config = new WebViewConfig(runtimeConfig, webViewDelegate, webViewProvider, configurator, clientFactory);
        listener.onConfigReady(context, config);
    }

    /**
     * Sets the client factory.
     *
     * @param clientFactory The client factory.
     * @return This builder.
     */
    @NonNull
    public WebViewConfigBuilder setClientFactory(ClientFactory clientFactory) {
        this.clientFactory = clientFactory;
        return this;
    }

    /**
     * Sets the delegate configurator;
     *
     * @param configurator The configurator.
     * @return This builder.
     */
    @NonNull
    public WebViewConfigBuilder setConfigurator(Configurator configurator) {
        this.configurator = configurator;
        return this;
    }


    /**
     * Sets a delegate.
     *
     * @param delegate The delegate.
     * @return This builder.
     */
    @NonNull
    public WebViewConfigBuilder setWebViewDelegate(WebViewDelegate delegate) {
        this.webViewDelegate = delegate;
        return this;
    }


    /**
     * Sets the web view provider.
     *
     * @param provider The provider.
     * @return This builder.
     */
    @NonNull
    public WebViewConfigBuilder setWebViewProvider(ObjectFactory<com.urbanairship.webkit.b_2> provider) {
        this.webViewProvider = provider;
        return this;
    }

    public interface WebViewConfigListener {
        void onConfigReady(@NonNull Context context, @NonNull WebViewConfig config);
    }
}
