/*
 * Lowercases text with English locale rules, so the result does not depend on the device locale.
 */
package util

import java.util.Locale

fun lowercase(string: String): String = string.lowercase(Locale("en"))
