package runtime;

/**
 * Run-time state of the messaging engine: whether the app is in the background.
 */
public class SdkRuntime {

    private volatile boolean background;

    public void setBackground(boolean background) {
        this.background = background;
    }

    public boolean isInBackground() {
        return background;
    }
}
