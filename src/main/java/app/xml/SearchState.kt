/*
 * A serializable holder for a search's visibility, enabled flag, sort order, query, filter and
 * cancellation.
 */
package app.xml

import java.io.Serializable

class SearchState : Serializable {

    var visible: Boolean = false

    var enabled: Boolean = false

    var sortOrder: String = ""

    var query: String = ""

    var filter: String = ""

    var cancelled = false

}
