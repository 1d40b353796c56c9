/*
 * Lists the screen types the fragment-level injector can fill, with each overload setting
 * dependencies on one instance. Overloads are chosen by the argument's static type, so each new
 * screen type needs its own method here and in implementations.
 */
package di;

import com.dalribex.login.PinLoginDialogFragment;
import com.dalribex.login.fingerprintlogin.FingerprintLoginHandler;
import com.dalribex.login.fingerprintlogin.FingerprintNativeImplLoginDialogFragment;
import com.dalribex.login.fingerprintlogin.FingerprintReprintLoginDialogFragment;
import com.dalribex.refactor.update.ForceUpdateFragment;

import request.RequestDialog;

public interface FragmentInjector {

    void inject(RequestDialog requestDialog);

    void inject(ForceUpdateFragment forceUpdateFragment);

    void inject(FingerprintLoginHandler fingerprintLoginHandler);

    void inject(FingerprintReprintLoginDialogFragment fingerprintReprintLoginImplDialogFragment);

    void inject(PinLoginDialogFragment pinLoginDialogFragment);

    void inject(FingerprintNativeImplLoginDialogFragment fingerprintNativeImplLoginDialogFragment);
}
