/*
 * Interface that receives a login result with stage, login type and a third-party terms list.
 */
package app.login;

import java.util.List;

public interface LoginCallback {
	void onLoginResult(int stage, int loginType, List<?> thirdPartyTnCs);
}
