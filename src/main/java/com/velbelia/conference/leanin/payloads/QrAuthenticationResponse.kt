/*
 * Stores an authentication result as a Realm object with profile flag, ticket, token and user.
 * toJson turns the whole object into a JSON string through Gson.
 */
package com.velbelia.conference.leanin.payloads

import com.velbelia.conference.leanin.models.Ticket
import com.velbelia.conference.leanin.models.User
import com.google.gson.Gson
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class QrAuthenticationResponse : RealmObject() {
    var profileMissing: Boolean = true

    var ticket: Ticket? = null

    /**
     * Realm primary key, so records sharing one access token count as a single entry.
     */
    @PrimaryKey
    var accessToken: String? = null

    var tokenType: String = "Bearer"

    var user: User? = null

    fun toJson(): String {
        return Gson().toJson(this)
    }

    override fun toString(): String {
        return "QrAuthenticationResponse(profileMissing=$profileMissing, ticket=$ticket, accessToken=$accessToken, tokenType='$tokenType', user=$user)"
    }
}
