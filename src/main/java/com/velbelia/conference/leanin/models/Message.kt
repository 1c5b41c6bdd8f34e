package com.velbelia.conference.leanin.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

/**
 * sentBy is the sender's user id and createdAt is epoch milliseconds. internalRead never comes from
 * the server: it stays false until the chat screen has shown the message.
 */
@RealmClass
open class Message : RealmObject() {
    @PrimaryKey var id: Long = 0
    var body: String? = null
    var sentBy: Long = 0
    var createdAt: Long = 0
    var room: Room? = null
    var internalRead: Boolean = false
}
