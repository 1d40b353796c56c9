package logout;

/**
 * Hears how a logout of the messaging SDK ended.
 */
public interface BaseDialogFragment {
    void onSuccess();

    void onFailure();
}
