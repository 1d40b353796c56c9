/*
 * Downloads a mini-game configuration through Retrofit and turns it into a map from action name to
 * URL regex patterns. The map is saved as JSON in shared preferences and read back from there when
 * the request fails or returns no body. The map, the callback and the last navigation values live
 * in the companion object, so the WebView client can call matchesUrlPattern, handleAction and
 * onNavigate without an instance. Until fetchConfig completes, the map is null and no URL matches.
 */
package game.webview

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import app.game.GameAction
import app.game.GameData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import logging.Logger
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import java.util.regex.Pattern

class MiniGamesManager(private var context: Context?, miniGamesBaseURL: String){
    private val tag = MiniGamesManager::class.java.simpleName
    private var prefs: SharedPreferences? = null
    private var retrofit: Retrofit? = null
    private var client: OkHttpClient? = null
    private var baseUrl = miniGamesBaseURL
    /**
     * Game actions from the last successfully fetched configuration.
     */
    private var configs: List<GameAction>? = null

    private var jsonParser = Gson()

    init {
        // The cast throws ClassCastException unless the context implements GameWrapperCallback.
        // The callback lives in the companion object, so the last instance created sets it for
        // all.
        callback = context as GameWrapperCallback
    }

    /**
     * The client must be built before Retrofit, which reads it, and prefs must be set before the
     * callbacks read or write it. The request runs asynchronously and replaces actionsMap when it
     * completes.
     */
    fun fetchConfig() {
        createHttpClient()
        retrofit = createRetrofit()
        prefs = context!!.getSharedPreferences("ConfigurationFilePreference", Context.MODE_PRIVATE)
        val api = createApi()
        api.config.enqueue(object : Callback<GameData> {
            override fun onResponse(call: Call<GameData>, response: retrofit2.Response<GameData>) {
                // A response without a body loads the saved copy, as a failure does.
                if (response.body() != null) {
                    Logger.debug("${tag}Response successfully received.")
                    configs = response.body()!!.gameActions
                    // A fresh map drops actions missing from the new configuration, and a later
                    // entry with the same action name overwrites an earlier one.
                    actionsMap = HashMap()
                    for (actionBean in configs!!) {
                        actionsMap!![actionBean.action!!] = actionBean.patterns!!
                    }
                    saveActionsMap()
                } else {
                    loadActionsMap()
                }
            }

            override fun onFailure(call: Call<GameData>, t: Throwable) {
                Logger.info("${tag}Error fetching miniGames configuration.")
                loadActionsMap()
            }
        })
    }

    private fun hasNetworkConnection(): Boolean {
        val cm = context!!.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager
        val netInfo = cm.activeNetworkInfo
        return netInfo != null && netInfo.isConnectedOrConnecting
    }

    private fun createHttpClient() {
        // Responses are cached on disk in the app's files directory, up to 10 * 1024 * 1024 =
        // 10485760 bytes.
        client = OkHttpClient.Builder().cache(Cache(context!!.getFilesDir(), 10 * 1024 * 1024)).addInterceptor(object :
            Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val originalRequest = chain.request()

                /**
                 * online cache control header, max-age of 1 min
                 */
                val cacheControl = 60

                /**
                 * offline cache control header, max-stale of 7 days
                 */
                val offlineCacheControl = 604800
                // When online, a cached response is reused for up to 60 seconds. When offline,
                // only the cache is consulted, and entries up to 604800 seconds (7 days) stale are
                // accepted. With no cached copy, no body arrives and the saved map is loaded
                // instead.
                val request = if (hasNetworkConnection()) {
                    originalRequest.newBuilder()
                        .header("Cache-Control", "public, max-age=$cacheControl")
                        .build()
                } else {
                    originalRequest.newBuilder()
                        .header(
                            "Cache-Control",
                            "public, only-if-cached, max-stale=$offlineCacheControl"
                        )
                        .build()
                }
                return chain.proceed(request)
            }
        }).build()
    }

    private fun createRetrofit(): Retrofit {
        return Retrofit.Builder().baseUrl(baseUrl).client(client).addConverterFactory(GsonConverterFactory.create()).build()
    }

    private fun createApi(): MiniGamesApi {
        return retrofit!!.create(MiniGamesApi::class.java)
    }

    // Loading from cache
    private fun loadActionsMap() {
        // This is null when nothing was saved yet. Gson then returns null, leaving actionsMap null
        // so no URL matches any pattern.
        val prefsActionsMap = prefs?.getString("actionsMapKey", null)
        val typeToken = object : TypeToken<Map<String?, List<String?>?>?>() {
        }.type
        actionsMap = jsonParser.fromJson<Map<String?, List<String?>?>?>(
            prefsActionsMap,
            typeToken
        ) as MutableMap<String, List<String?>?>?
    }

    // Saving to cache
    private fun saveActionsMap() {
        // The map is stored as a JSON object keyed by action name, the format loadActionsMap reads
        // back.
        val jsonMap = jsonParser.toJson(actionsMap)
        prefs!!.edit().putString("actionsMapKey", jsonMap).apply()
    }

    interface MiniGamesApi {
        @get:GET("sportsbookWrapper/android/miniGamesConfig.json")
        val config: Call<GameData>
    }

    companion object {
        private var actionsMap: MutableMap<String, List<String?>?>? = null
        private var callback: GameWrapperCallback? = null
        private var previousUrl: String? = null
        private var extraHeaders: Map<String, String>? = null

        /**
         * Returns whether the whole url matches one of the patterns configured for the action.
         */
        fun matchesUrlPattern(url: String, action: String): Boolean {
            if (actionsMap != null) {
                // Pattern.matches needs the whole URL to match, not just a part; for example, the
                // pattern a.*z matches abcz but not abczq.
                for (pattern in actionsMap!![action]!!) {
                    if (Pattern.matches(pattern, url)) {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * The openInChrome action and any unknown action do nothing. A launch action needs
         * onNavigate to have stored previousUrl and extraHeaders first.
         */
        fun handleAction(url: String, action: String) {
            when (action) {
                "home" -> callback?.onClose()
                "openInChrome" -> {}

                "launch" -> callback?.launchGame(previousUrl!!, url, extraHeaders!!)
            }
        }

        fun onNavigate(previousUrl: String, url: String, action: String, extraHeaders: Map<String, String>) {
            // These values are stored before dispatch so that a launch action reads the ones
            // passed in this call.
            Companion.previousUrl = previousUrl
            Companion.extraHeaders = extraHeaders
            handleAction(url, action)
        }
    }
}
