package chat.core;

/** A row showing a voice playback; the player tells it to stop. */
public interface PinLoginPresenter {
    void stopPlaying();
}
