package com.dalribex.login;

import http.ServiceFactory;
import inject.GeneratedFactory;

/**
 * Builds the presenter; session and userName are set afterwards through
 * PinLoginPresenter_MembersInjector.
 */
public final class PinLoginPresenter_Factory implements GeneratedFactory {

    public static PinLoginPresenter create(ServiceFactory serviceFactory) {
        return new PinLoginPresenter(serviceFactory);
    }
}
