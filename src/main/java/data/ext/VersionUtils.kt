/*
 * Compares dotted version strings numerically, part by part, using only the leading prefix matched
 * by VERSION_PATTERN.
 */
@file:JvmName("VersionUtils")

package data.ext

private val VERSION_PATTERN = Regex("^\\d+(\\.\\d+)?(\\.\\d+)?")

fun String.isNewerThan(compared: String): Boolean {
    // A valid version is always newer than a blank string, and a blank string is never newer than
    // a valid one.
    if (isNotBlank() &&
        VERSION_PATTERN.containsMatchIn(this) &&
        compared.isBlank()
    ) {
        return true
    } else if (isBlank() &&
        compared.isNotBlank() &&
        VERSION_PATTERN.containsMatchIn(compared)
    ) {
        return false
    } else if (this == compared) {
        return false
    }

    val partsThis: List<String> = parseVersionParts(this)
    val partsCompared: List<String> = parseVersionParts(compared)

    val maxLength = maxOf(partsThis.size, partsCompared.size)
    // Missing parts count as zero, so "1.2" against "1.2.0" is false, while "1.10" against "1.9"
    // is true because 10 > 9.
    repeat(maxLength) { i ->
        val partThis = partsThis.getOrNull(i)?.let { it.toIntOrNull() ?: Int.MAX_VALUE } ?: 0
        val partCompared = partsCompared.getOrNull(i)?.let { it.toIntOrNull() ?: Int.MAX_VALUE } ?: 0

        if (partThis > partCompared) {
            return true
        }
        if (partThis < partCompared) {
            return false
        }
    }

    return false
}

private fun parseVersionParts(version: String): List<String> {
    val result = VERSION_PATTERN.find(version)?.value?.apply(::println)?.split(".")
    // Text with no leading version becomes Int.MIN_VALUE, which ranks below every parsed version.
    return result ?: listOf(Int.MIN_VALUE.toString())
}
