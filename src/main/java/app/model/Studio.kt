/*
 * Serializable studio name with a sort position that defaults to -1.
 */
package app.model

import java.io.Serializable

data class Studio(
    var sort: Int = -1,
    var name: String? = null,
) : Serializable
