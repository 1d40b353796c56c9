/*
 * Provider factories that build the sign-in client and session in get(), taking each dependency
 * from its Provider at that moment rather than at construction, so every get() returns a new
 * instance. EvdeDexSessionFactory takes its client as a Provider, so a CccAuthClientFactory can
 * feed it. The static create methods only wrap the constructors for Java callers.
 */
package auth

import app.auth.CccAuthClient
import app.auth.EvdeDexSession
import app.login.LoginFlowPresenter
import app.session.AppPreferences
import app.web.SessionStore
import javax.inject.Provider
import retrofit2.Retrofit

class CccAuthClientFactory(
    private val retrofit: Provider<Retrofit>,
    private val preferences: Provider<AppPreferences>,
    private val session: Provider<SessionStore>
) : Provider<CccAuthClient> {
    override fun get() = CccAuthClient(retrofit.get(), preferences.get(), session.get())
    companion object {
        @JvmStatic fun create(retrofit: Provider<Retrofit>, preferences: Provider<AppPreferences>, session: Provider<SessionStore>) =
            CccAuthClientFactory(retrofit, preferences, session)
    }
}

class EvdeDexSessionFactory(
    private val preferences: Provider<AppPreferences>,
    private val presenter: Provider<LoginFlowPresenter>,
    private val client: Provider<CccAuthClient>
) : Provider<EvdeDexSession> {
    override fun get() = EvdeDexSession(preferences.get(), presenter.get(), client.get())
    companion object {
        @JvmStatic fun create(preferences: Provider<AppPreferences>, presenter: Provider<LoginFlowPresenter>, client: Provider<CccAuthClient>) =
            EvdeDexSessionFactory(preferences, presenter, client)
    }
}
