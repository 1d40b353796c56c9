package app.sdk

/** Turns monitoring on for the SDK; appId is the app's installation id. */
class MonitoringConfig(val appId: String?)
