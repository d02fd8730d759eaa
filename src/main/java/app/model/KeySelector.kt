/*
 * Function object that picks the first string of a Triple as its key.
 */
package app.model

internal object KeySelector : (Triple<String, String, *>) -> CharSequence {
    override fun invoke(it: Triple<String, String, *>): CharSequence {
        return it.first
    }
}
