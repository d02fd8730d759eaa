/*
 * Pairs an optional title with a MediaType2 state, which starts as UNDEFINED.
 */
package app.model

class TitledState {
    var title: String? = null
    var state: MediaType2 = MediaType2.UNDEFINED
}
