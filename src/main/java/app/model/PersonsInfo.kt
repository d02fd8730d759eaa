package app.model

import java.io.Serializable

class PersonsInfo : Serializable {
    var complete = false
    var synced = false
    val persons: ArrayList<SearchFilter> = ArrayList()
    var count: Int = -1
    var index: Int = -1

    /**
     * persons is refilled with copy() of each entry rather than shared. count and index stay -1
     * until set, as reset shows.
     */
    fun copyFrom(personsInfo: PersonsInfo) {
        persons.clear()
        personsInfo.persons.forEach {
            persons.add(it.copy())
        }

        count = personsInfo.count
        index = personsInfo.index
        complete = personsInfo.complete
        synced = personsInfo.synced
    }

    fun reset() {
        persons.clear()
        count = -1
        index = -1
        complete = false
        synced = false
    }
}
