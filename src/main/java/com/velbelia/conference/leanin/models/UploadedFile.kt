/*
 * Realm record keyed by a unique id, holding an optional reference string for an uploaded file.
 */
package com.velbelia.conference.leanin.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class UploadedFile : RealmObject() {
    @PrimaryKey var id: Long = 0
    var reference: String? = null
}
