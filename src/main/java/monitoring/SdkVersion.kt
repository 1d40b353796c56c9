package monitoring

/** The version of the public SDK call that a usage report is about. */
enum class SdkVersion {
    VERSION_1,
    VERSION_2,
    VERSION_3,
}
