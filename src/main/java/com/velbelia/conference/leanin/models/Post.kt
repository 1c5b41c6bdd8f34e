package com.velbelia.conference.leanin.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

/**
 * The title is the post's text and createdAt is epoch milliseconds. Equality and hashing use only
 * the id, so a user's likedPosts list finds a post by primary key.
 */
@RealmClass
open class Post : RealmObject() {
    @PrimaryKey var id: Long = 0
    var title: String? = null
    var user: UserResponse? = null
    var image: UploadedFile? = null
    var likes: Int = 0
    var comments: Int = 0
    var createdAt: Long = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as Post

        if (id != other.id) return false
        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
