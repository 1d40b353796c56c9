/*
 * Generic single-method callback that hands a caller one value of type T.
 */
package callback

interface ValueSetter<T> {
    fun setValue(value: T)
}
