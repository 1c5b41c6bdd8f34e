/*
 * Realm record for a user profile with optional text fields and three to-many links: contacts as
 * UserResponse records, attended events and liked posts.
 */
package com.velbelia.conference.leanin.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class User : RealmObject() {
    @PrimaryKey var id: Long = 0
    var picture: UploadedFile? = null
    var name: String? = null
    var function: String? = null
    var company: String? = null
    var email: String? = null
    var phone: String? = null
    var linkedin: String? = null
    /**
     * Each list is non-null and starts empty, so callers can add to it without null checks.
     */
    var contacts: RealmList<UserResponse> = RealmList()
    var attending: RealmList<Event> = RealmList()
    var likedPosts: RealmList<Post> = RealmList()
}
