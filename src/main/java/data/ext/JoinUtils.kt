/*
 * Joins elements, each wrapped in double quotes, using the given delimiter.
 */
@file:JvmName("JoinUtils")

package data.ext

fun <T> Collection<T>.joinQuoted(delimiter: CharSequence) = joinToString(delimiter) { "\"$it\"" }
