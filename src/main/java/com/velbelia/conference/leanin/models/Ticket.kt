/*
 * Realm-stored ticket holding order and attendee contact fields, all nullable, plus a numeric id
 * that has no primary-key annotation.
 */
package com.velbelia.conference.leanin.models

import io.realm.RealmObject
import io.realm.annotations.RealmClass

@RealmClass
open class Ticket : RealmObject() {
    var ticketId: String? = null
    var orderId: String? = null
    var name: String? = null
    var email: String? = null
    var phone: String? = null
    var company: String? = null
    var function: String? = null
    var id: Long = 0

    /**
     * Each text field is wrapped in quotes, so a null field prints as 'null' inside quotes,
     * because Kotlin string templates render null that way.
     */
    override fun toString(): String {
        return "Ticket(ticketId='$ticketId', " +
                "orderId='$orderId', " +
                "name='$name', " +
                "email='$email', " +
                "phone='$phone', " +
                "company='$company', " +
                "function='$function', " +
                "id=$id)"
    }
}
