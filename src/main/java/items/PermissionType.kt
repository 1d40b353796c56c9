package items

/** A device permission the conversation asks the user for. */
enum class PermissionType {
    CAMERA,
    MICROPHONE,
    PHOTO_SHARING,
}
