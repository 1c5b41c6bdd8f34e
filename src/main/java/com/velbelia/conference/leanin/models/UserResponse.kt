/*
 * Realm record for a contact's profile, stored in User.contacts, with a picture link and optional
 * text fields, whose equality and hashing depend only on id.
 */
package com.velbelia.conference.leanin.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class UserResponse : RealmObject() {
    @PrimaryKey var id: Long = 0
    var picture: UploadedFile? = null
    var name: String? = null
    var function: String? = null
    var company: String? = null
    var email: String? = null
    var linkedin: String? = null

    /**
     * Equal only when the other object has exactly this runtime class and the same id, which
     * matches hashCode since both read id alone.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as UserResponse

        if (id != other.id) return false
        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
