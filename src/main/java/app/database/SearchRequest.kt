/*
 * Holds a query string with its positional arguments, and renders both as multi-line text with one
 * numbered line per argument.
 */
package app.database

class SearchRequest(val query: String, val arguments: ArrayList<String> = ArrayList<String>()) {

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("Details:\n")
        sb.append("--> $query\n")
        arguments.forEachIndexed { index, arg ->
            sb.append("--> Argument_$index = ${arg ?: "<NULL>"}\n")
        }
        return sb.toString()
    }
}
