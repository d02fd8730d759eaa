/*
 * Function object that picks the second string of a Triple as its value.
 */
package app.model

internal object ValueSelector : (Triple<String, String, *>) -> CharSequence {
    override fun invoke(it: Triple<String, String, *>): CharSequence {
        return it.second
    }
}
