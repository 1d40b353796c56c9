/*
 * Declares the app-wide entry points: factories for activity and fragment injectors, each taking
 * its module, and accessors for four shared objects held by the implementing component.
 */
package di;

import app.di.ActivityModule;
import app.di.FragmentModule;
import app.session.AppPreferences;
import app.session.AuthFacade;
import app.web.PushEventsWrapper;
import app.web.WebViewTracker;

public interface AppComponent {

    MainActivityInjector createActivityInjector(ActivityModule activityModule);

    FragmentInjector fragmentInjector(FragmentModule appFragmentModule);

    AppPreferences getAppSession();

    AuthFacade getAuthService();

    WebViewTracker getAccountService();

    PushEventsWrapper getNavigation();

}
