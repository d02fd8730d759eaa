/*
 * Mutable holder for one synchronized entry: name, source URL, checksum, parsed XML DOM node,
 * timestamp and the cross-platform data kind it carries.
 */
package app.model

import org.w3c.dom.Node

class SyncItem {
    var name: String? = null
    var sourceUrl: String? = null
    var checksum: String? = null
    var node: Node? = null
    var timestamp: Long = -1
    var type: SyncType = SyncType.UNDEFINED

    enum class SyncType {
        UNDEFINED,
        CrossPlatformFiltersV1,
        CrossPlatformGroupsV1,
        CrossPlatformSettingsV1,
        CrossPlatformFavoritesV1,
    }
}
