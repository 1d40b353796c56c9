package app.sdk

/** Environment settings the host may hand the SDK with its init properties. */
class EnvironmentParams
