package com.velbelia.conference.leanin.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

/**
 * A chat between users; the server creates it with the first message.
 */
@RealmClass
open class Room : RealmObject() {
    @PrimaryKey var id: Long = 0
    var users: RealmList<UserResponse> = RealmList()
}
