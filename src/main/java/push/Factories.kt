/*
 * Provider implementations and static helpers that build the push package's objects from injected
 * Providers. Each get() asks its Providers again, so every call returns a new object built from
 * their current values. The create methods only wrap the given Providers in a factory.
 * PushIntentHandlerInjector sets a handler's events wrapper after construction, since
 * PushIntentHandlerFactory builds the handler from the activity alone.
 */
package push

import android.app.Activity
import app.web.PushEventsWrapper
import javax.inject.Provider
import okhttp3.OkHttpClient

class LoginManagerFactory(private val activity: Provider<Activity>, private val client: Provider<OkHttpClient>) : Provider<LoginManager> {
    override fun get() = LoginManager(activity.get(), client.get())
    companion object { @JvmStatic fun create(activity: Provider<Activity>, client: Provider<OkHttpClient>) = LoginManagerFactory(activity, client) }
}

internal class WebResourceLoaderFactory(private val activity: Provider<Activity>, private val client: Provider<OkHttpClient>) : Provider<WebResourceLoader> {
    override fun get() = WebResourceLoader(activity.get(), client.get())
    companion object { @JvmStatic fun create(activity: Provider<Activity>, client: Provider<OkHttpClient>) = WebResourceLoaderFactory(activity, client) }
}

/** Holds the list it is given; nothing reads it yet. */
class UpdateProvider(val items: List<String>)

class UpdateProviderFactory(private val items: Provider<MutableList<String>>) : Provider<UpdateProvider> {
    /**
     * UpdateProvider keeps the very list object the Provider returns.
     */
    override fun get() = UpdateProvider(items.get())
    companion object { @JvmStatic fun create(items: Provider<MutableList<String>>) = UpdateProviderFactory(items) }
}

internal object PushIntentHandlerFactory {
    @JvmStatic fun create(activity: Activity) = PushIntentHandler(activity)
}

internal object PushIntentHandlerInjector {
    @JvmStatic fun setEventsWrapper(handler: PushIntentHandler, wrapper: PushEventsWrapper) {
        handler.mPushNotificationsEventsWrapper = wrapper
    }
}
