/*
 * A base dialog fragment that wires a presenter into the fragment lifecycle. onAttach gets a
 * fragment injector from the app component for injectDependencies. The presenter must be set by
 * onCreate, through injection or setPresenter, because onCreate attaches this fragment to it as
 * its view and onDestroy detaches it; a null presenter throws NullPointerException there. Views
 * are bound in onViewCreated and unbound in onDestroyView. The attachListener, restoreArguments
 * and onStartRequest hooks do nothing by default and run in onAttach, onCreate and onStart.
 */
package mvp;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.di.FragmentModule;
import app.session.AppPreferences;
import butterknife.ButterKnife;
import butterknife.Unbinder;
import com.dalribex.MainApplication;
import di.FragmentInjector;

/**
 * Base of the login dialogs: injected when attached, its presenter holds the dialog as its view
 * from creation to destruction, and ButterKnife binds the dialog's views.
 */
public abstract class BaseMvpFragment<V, P extends BasePresenter<V>> extends DialogFragment {

    /** Goes to the login page of the given login type (ssoPage, pin or fingerprint). */
    public interface Navigator {
        void navigateTo(String page);
    }

    private P presenter;
    private Unbinder unbinder;

    protected abstract void injectDependencies(FragmentInjector injector);

    public P getPresenter() {
        return presenter;
    }

    public void setPresenter(P presenter) {
        this.presenter = presenter;
    }

    /** The same presenter, for the fingerprint dialogs. */
    public P getFingerprintService() {
        return presenter;
    }

    public AppPreferences getLoginSettings() {
        // requireContext throws when the fragment is not attached, and the cast throws
        // ClassCastException if the application is not a MainApplication.
        return ((MainApplication) requireContext().getApplicationContext()).getComponent().getAppSession();
    }

    public AppPreferences getSessionManager() {
        return getLoginSettings();
    }

    /** The page is the login type to make active. */
    public Navigator getNavigator() {
        return page -> getLoginSettings().setActiveLoginType(page);
    }

    public void attachListener(@NonNull Context context) {
    }

    public void restoreArguments(Bundle savedInstanceState) {
    }

    public void onStartRequest() {
    }

    public boolean shouldSkipRequest() {
        // True while the fragment is shown as a dialog. False when it is embedded as a plain
        // fragment.
        return getShowsDialog();
    }

    public void dismissDialog() {
        dismiss();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        injectDependencies(((MainApplication) context.getApplicationContext()).getComponent()
                .fragmentInjector(new FragmentModule(this)));
        attachListener(context);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreArguments(savedInstanceState);
        // The cast to V is unchecked and is not checked at runtime. A subclass that is not a V
        // only fails later, when the presenter uses its view.
        presenter.attachView((V) this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        unbinder = ButterKnife.bind(this, view);
    }

    @Override
    public void onStart() {
        super.onStart();
        onStartRequest();
    }

    @Override
    public void onDestroyView() {
        // The check covers a view that was never bound. Setting it to null makes a second
        // onDestroyView skip the unbind.
        if (unbinder != null) unbinder.unbind();
        unbinder = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        presenter.detachView();
        super.onDestroy();
    }
}
