/*
 * Pairs a parameter name with the default value ApiRequest fills in when the caller sets none.
 */
package api.request

class RequestParam(name: String, defaultValue: String) {
    val name: String
    val defaultValue: String

    init {
        this.name = name
        this.defaultValue = defaultValue
    }
}
