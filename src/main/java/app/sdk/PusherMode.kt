package app.sdk

/** Which pusher registration a logout removes. */
enum class PusherMode {
    AGENT,
}
