package dialog;

import com.dalribex.login.PinLoginPresenter;

import mvp.BaseMvpFragment;
import request.RequestDialog;

/** Gives the login dialogs (and the touch-login chooser) their PIN presenter. */
public final class LoginDialogInjector {
    public static void setPresenter(BaseMvpFragment<?, PinLoginPresenter> target, PinLoginPresenter presenter) {
        target.setPresenter(presenter);
    }

    public static void setPresenter(RequestDialog target, PinLoginPresenter presenter) {
        target.presenter = presenter;
    }
}
