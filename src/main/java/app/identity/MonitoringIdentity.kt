package app.identity

/** One identity of the consumer that monitoring reports, such as a customer id and its issuer. */
data class MonitoringIdentity(val key: String?, val value: String?)
