package com.velbelia.conference.leanin.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

/**
 * The venue of an event; the picture may be absent.
 */
@RealmClass
open class Location : RealmObject() {
    @PrimaryKey var id: Long = 0
    var name: String? = null
    var details: String? = null
    var picture: UploadedFile? = null
}
