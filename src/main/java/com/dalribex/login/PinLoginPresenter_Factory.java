/*
 * Creates a PinLoginPresenter from the Retrofit instance that builds both of its API clients.
 */
package com.dalribex.login;

import retrofit2.Retrofit;
import inject.GeneratedFactory;

public final class PinLoginPresenter_Factory implements GeneratedFactory {

    public static PinLoginPresenter create(Retrofit serviceFactory) {
        return new PinLoginPresenter(serviceFactory);
    }
}
