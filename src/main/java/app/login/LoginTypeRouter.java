/*
 * Maps the device's login option and the active login type to at most one setup prompt on
 * LoginTypeActions, which LoginFlowPresenter implements.
 */
package app.login;

import logging.Logger;

final class LoginTypeRouter {
	private final LoginTypeActions actions;

	LoginTypeRouter(LoginTypeActions actions) {
		this.actions = actions;
	}

	// lastStatus is the login option: 0 = fingerprint and PIN, 1 = fingerprint only, 2 = PIN only
	void routeLogin(int lastStatus, String activeLoginType) {
		// For "ssoPage", options 0 to 2 each pick their own prompt and 3 shows none. For "pin",
		// only option 0 offers fingerprint setup. Any other type, fingerprint included, reports an
		// error.
		switch (activeLoginType) {
			case "ssoPage":
				switch (lastStatus) {
					case 0:
						actions.showPinAndTouchSetup(false);
						break;
					case 1:
						actions.showTouchOnlySetup();
						break;
					case 2:
						actions.showPinOnlySetup();
						break;
				}
				break;
			case "pin":
				if (lastStatus == 0) {
					actions.showTouchOnlySetup();
				}
				break;
			default:
				Logger.reportError(new Throwable("Active login type code not supported: " + activeLoginType));
				break;
		}
	}

	public interface LoginTypeActions {
		void showPinAndTouchSetup(boolean isRevealedFromSettings);

		void showTouchOnlySetup();

		void showPinOnlySetup();
	}
}
