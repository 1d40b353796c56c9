package core;

/**
 * Receives the outcome of an asynchronous call: a value of type T, or an error of type E.
 */
public interface Callback2<T, E> {

    void onSuccess(T value);

    void onError(E error);
}
