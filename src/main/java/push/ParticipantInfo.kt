package push

/** The push service a device token belongs to. */
enum class ParticipantInfo {
    FCM,
}
