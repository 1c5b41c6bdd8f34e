package com.velbelia.conference.leanin.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

/**
 * Times are epoch milliseconds. maxAtt 0 means the event has no seats to book. As with Speaker,
 * equality and hashing use only the id, so a user's attending list finds an event by primary key.
 */
@RealmClass
open class Event : RealmObject() {
    @PrimaryKey var id: Long = 0
    var title: String? = null
    var description: String? = null
    var type: String? = null
    var image: UploadedFile? = null
    var startDateTime: Long? = null
    var endDateTime: Long? = null
    var location: Location? = null
    var maxAtt: Int = 0
    var currAtt: Int = 0
    var speakers: RealmList<Speaker> = RealmList()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as Event

        if (id != other.id) return false
        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
