package app.model;

/** Stored by name. */
public enum DialogType {
    MAIN, POST_SURVEY, OTHER
}
