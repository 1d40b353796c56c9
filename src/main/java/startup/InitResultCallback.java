package startup;

/**
 * The outcome of an initialization: onSuccess, or onError with the cause.
 */
public interface InitResultCallback {

    void onSuccess();

    void onError(Exception error);
}
