package app.webview;

import androidx.annotation.NonNull;

import app.layout.RuntimeConfig;
import app.layout.WebViewDelegate;
import app.support.ClientFactory;
import app.support.Configurator;
import app.support.ObjectFactory;

/**
 * Holds one snapshot of builder values and has no setters. Only runtimeConfig is marked non-null.
 * The delegate, provider, configurator and client factory are null whenever their builder setters
 * were never called.
 */
public class WebViewConfig {


    private final WebViewDelegate webViewDelegate;
    private final Configurator configurator;
    private final ClientFactory clientFactory;
    private final ObjectFactory<com.urbanairship.webkit.b_2> webViewProvider;
    private final RuntimeConfig runtimeConfig;

    /**
     * The parameter order (delegate, provider, configurator, factory) differs from the field
     * order. Callers must pass arguments in exactly this order, since a swap of same-typed values
     * would go unnoticed.
     */
    public WebViewConfig(@NonNull RuntimeConfig runtimeConfig,
                         WebViewDelegate webViewDelegate,
                         ObjectFactory<com.urbanairship.webkit.b_2> webViewProvider,
                         Configurator configurator,
                         ClientFactory factory) {
        this.runtimeConfig = runtimeConfig;
        this.webViewDelegate = webViewDelegate;
        this.webViewProvider = webViewProvider;
        this.configurator = configurator;
        this.clientFactory = factory;
    }

    /**
     * Return a the optional client factory.
     *
     * @return The client factory, or {@code null} if not set.
     */
    public ClientFactory getClientFactory() {
        return clientFactory;
    }

    /**
     * Return the optional delegate configurator.
     *
     * @return The configurator, or {@code null} if not set.
     */
    public Configurator getConfigurator() {
        return configurator;
    }

    /**
     * Returns the optional delegate.
     *
     * @return The delegate or {@code null} if not set.
     */
    public WebViewDelegate getWebViewDelegate() {
        return webViewDelegate;
    }

    /**
     * Returns the runtime config.
     *
     * @return The runtime config.
     */
    @NonNull
    public RuntimeConfig getRuntimeConfig() {
        return runtimeConfig;
    }

    /**
     * Returns the optional web view provider.
     *
     * @return The web view provider.
     */
    public ObjectFactory<com.urbanairship.webkit.b_2> getWebViewProvider() {
        return webViewProvider;
    }

}
