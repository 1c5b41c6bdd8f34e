/*
 * Realm-stored speaker record with an optional picture link and name, title and details text,
 * whose equality and hashing rest on the primary key alone.
 */
package com.velbelia.conference.leanin.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class Speaker : RealmObject() {
    @PrimaryKey var id: Long = 0
    var picture: UploadedFile? = null
    var firstName: String = ""
    var lastName: String = ""
    var title: String = ""
    var details: String = ""

    /**
     * Two objects are equal only when their runtime classes are identical and their ids match;
     * name, title, details and picture are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as Speaker

        if (id != other.id) return false
        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
