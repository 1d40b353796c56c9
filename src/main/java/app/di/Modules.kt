/*
 * Builds the app's dependency graph from javax.inject Provider classes. Three module classes hold
 * the Application, Activity and Fragment, and each factory's get derives one object from the
 * providers it was given. The HTTP path runs from the Application through CacheFactory to
 * CachedHttpClientFactory, whose client the other client factories copy with newBuilder; a client
 * plus SessionStore then feed ApiRetrofitFactory. No factory stores what its get returns, so a
 * Cache, client or Retrofit is built afresh on each call, and each static create or getInstance
 * makes a new factory.
 */
package app.di

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.fragment.app.Fragment
import app.web.PushEventsWrapper
import app.web.SessionStore
import app.web.WebViewTracker
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.util.UUID
import javax.inject.Provider
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/** The application the graph is built for. */
class ApplicationModule(val application: Application)

/** The activity an activity injector fills. */
class ActivityModule(val activity: Activity)

/** The fragment a fragment injector fills. */
class FragmentModule(val fragment: Fragment)

/**
 * Hands out the application context, not the Application object, so what it gives is tied to the
 * process rather than to any activity.
 */
class ContextFactory(private val module: ApplicationModule) : Provider<Context> {
    override fun get(): Context = module.application.applicationContext
    companion object { @JvmStatic fun create(module: ApplicationModule) = ContextFactory(module) }
}

class ApplicationInstanceFactory(private val module: ApplicationModule) : Provider<Application> {
    override fun get(): Application = module.application
    companion object { @JvmStatic fun create(module: ApplicationModule) = ApplicationInstanceFactory(module) }
}

class ActivityFactory(private val module: ActivityModule) : Provider<Activity> {
    override fun get(): Activity = module.activity
    companion object { @JvmStatic fun create(module: ActivityModule) = ActivityFactory(module) }
}

class SharedPreferencesFactory(private val context: Provider<Context>) : Provider<SharedPreferences> {
    /**
     * The file name is the package name plus "_preferences", opened with MODE_PRIVATE; for package
     * "app" that is "app_preferences". The context provider is asked twice, and with
     * ContextFactory both calls return the same application context.
     */
    override fun get(): SharedPreferences = context.get().getSharedPreferences(context.get().packageName + "_preferences", Context.MODE_PRIVATE)
    companion object { @JvmStatic fun create(context: Provider<Context>) = SharedPreferencesFactory(context) }
}

class SettingsFactory : Provider<PushEventsWrapper> {
    /**
     * Each call builds a PushEventsWrapper with its no-argument constructor; the two factories
     * below do the same with SessionStore and WebViewTracker.
     */
    override fun get() = PushEventsWrapper()
    companion object { @JvmStatic fun getInstance() = SettingsFactory() }
}

class ApiConfigFactory : Provider<SessionStore> {
    override fun get() = SessionStore()
    companion object { @JvmStatic fun getInstance() = ApiConfigFactory() }
}

class SessionManagerFactory : Provider<WebViewTracker> {
    override fun get() = WebViewTracker()
    companion object { @JvmStatic fun getInstance() = SessionManagerFactory() }
}

/** The list UpdateProvider starts from; nothing fills it. */
class DefaultListFactory : Provider<MutableList<String>> {
    /**
     * A fresh, empty ArrayList on each call, so two callers never share or see each other's
     * entries.
     */
    override fun get(): MutableList<String> = ArrayList()
    companion object { @JvmStatic fun getInstance() = DefaultListFactory() }
}

/** One id for this installation, made on first use and kept in the preferences. */
class InstallationIdFactory(private val preferences: Provider<SharedPreferences>) : Provider<String> {
    override fun get(): String {
        val prefs = preferences.get()
        // Reads the stored id; on a miss it makes a random UUID, stores it with apply and returns
        // it. apply updates the in-memory preferences at once and writes to disk later, so a later
        // call in the same process reads back the same id.
        return prefs.getString(KEY, null) ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY, it).apply() }
    }
    companion object {
        private const val KEY = "PREF_INSTALLATION_ID"
        @JvmStatic fun create(preferences: Provider<SharedPreferences>) = InstallationIdFactory(preferences)
    }
}

class CacheFactory(private val application: Provider<Application>) : Provider<Cache> {
    /**
     * The cache lives in an "http" folder under the app's cache directory, capped at 10L * 1024 *
     * 1024 = 10,485,760 bytes (10 MiB); the L makes the product a Long.
     */
    override fun get() = Cache(File(application.get().cacheDir, "http"), 10L * 1024 * 1024)
    companion object { @JvmStatic fun create(application: Provider<Application>) = CacheFactory(application) }
}

/** The base client every other client of the graph is made from. */
class CachedHttpClientFactory(private val cache: Provider<Cache>) : Provider<OkHttpClient> {
    /**
     * Clients derived from this one with newBuilder share its Cache, connection pool and
     * dispatcher.
     */
    override fun get(): OkHttpClient = OkHttpClient.Builder().cache(cache.get()).build()
    companion object { @JvmStatic fun create(cache: Provider<Cache>) = CachedHttpClientFactory(cache) }
}

/** The client of the jurisdiction check. */
class PinnedHttpClientFactory(private val client: Provider<OkHttpClient>, private val context: Provider<Context>) : Provider<OkHttpClient> {
    /**
     * Copies the base client's configuration without changing it, so this client behaves like the
     * one it was given.
     */
    override fun get(): OkHttpClient = client.get().newBuilder().build()
    companion object { @JvmStatic fun create(client: Provider<OkHttpClient>, context: Provider<Context>) = PinnedHttpClientFactory(client, context) }
}

/** The client of the site's web API (PIN login): it must see the login form's redirects itself. */
class WebClientFactory(private val client: Provider<OkHttpClient>, private val context: Provider<Context>) : Provider<OkHttpClient> {
    /**
     * With redirects off, a 3xx answer comes back to the caller as it is, Location header
     * included, instead of being followed to the next URL.
     */
    override fun get(): OkHttpClient = client.get().newBuilder().followRedirects(false).build()
    companion object { @JvmStatic fun create(client: Provider<OkHttpClient>, context: Provider<Context>) = WebClientFactory(client, context) }
}

/** The client of the site's API (the messaging authorization). */
class ClientWithPinningFactory(private val client: Provider<OkHttpClient>, private val session: Provider<SessionStore>) : Provider<OkHttpClient> {
    /**
     * Copies the base client's configuration unchanged, like PinnedHttpClientFactory.
     */
    override fun get(): OkHttpClient = client.get().newBuilder().build()
    companion object { @JvmStatic fun create(client: Provider<OkHttpClient>, session: Provider<SessionStore>) = ClientWithPinningFactory(client, session) }
}

/**
 * Retrofit over the site the WebView shows (SessionStore's base URL), reading Kotlin models. Its
 * answers reach the screens on the main thread, as Retrofit does on a device.
 */
open class ApiRetrofitFactory(private val client: Provider<OkHttpClient>, private val session: Provider<SessionStore>) : Provider<Retrofit> {
    /**
     * Retrofit rejects a base URL whose path does not end in "/", so build throws
     * IllegalArgumentException if apiBaseUrl lacks it. KotlinJsonAdapterFactory reads Kotlin
     * classes by reflection, so a missing non-null property without a default value fails the
     * parse with a JsonDataException.
     */
    override fun get(): Retrofit = Retrofit.Builder()
        .baseUrl(session.get().apiBaseUrl)
        .client(client.get())
        .callbackExecutor { android.os.Handler(android.os.Looper.getMainLooper()).post(it) }
        .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))
        .build()
    companion object { @JvmStatic fun create(client: Provider<OkHttpClient>, session: Provider<SessionStore>) = ApiRetrofitFactory(client, session) }
}

/**
 * Inherits get unchanged, so it gives the same Retrofit setup as ApiRetrofitFactory; the only
 * difference is which client and session providers it is created with.
 */
class WebRetrofitFactory(client: Provider<OkHttpClient>, session: Provider<SessionStore>) : ApiRetrofitFactory(client, session) {
    companion object { @JvmStatic fun create(client: Provider<OkHttpClient>, session: Provider<SessionStore>) = WebRetrofitFactory(client, session) }
}
