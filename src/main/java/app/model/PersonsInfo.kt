package app.model

import java.io.Serializable

class PersonsInfo : Serializable {
    var complete = false
    var synced = false
    val persons: ArrayList<SearchFilter> = ArrayList()
    var count: Int = -1
    var actorLimit: Int = -1
    /** Discs only: the persons are taken over from the connected movie or series. */
    var personsInherited = false

    /**
     * persons is refilled with copy() of each entry rather than shared. count and actorLimit stay -1
     * until set, as reset shows.
     */
    fun copyFrom(personsInfo: PersonsInfo) {
        persons.clear()
        personsInfo.persons.forEach {
            persons.add(it.copy())
        }

        count = personsInfo.count
        actorLimit = personsInfo.actorLimit
        complete = personsInfo.complete
        synced = personsInfo.synced
        personsInherited = personsInfo.personsInherited
    }

    fun reset() {
        persons.clear()
        count = -1
        actorLimit = -1
        complete = false
        synced = false
        personsInherited = false
    }
}
