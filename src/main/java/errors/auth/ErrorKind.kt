package errors.auth

/** The kind of a failure that a task reports beside its connection error. */
interface ErrorKind
