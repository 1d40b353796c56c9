package core;

/**
 * Told whether a send command went through: onSuccess once the message is stored or sent,
 * onFailure with the cause when it could not be sent.
 */
public interface CallListener {

    void onSuccess();

    void onFailure(Exception e);
}
