package diagnostics

/** Fails a call that the code does not support. */
fun throwUnsupported(message: String): Nothing = throw UnsupportedOperationException(message)

/** Fails a call whose value has a type that the code does not support. */
fun <T> throwUnsupportedType(value: T): Nothing =
    throwUnsupported("Unsupported type: ${if (value == null) "null" else (value as Any).javaClass.name}")
