/*
 * Pairs a message body with the id of a user.
 */
package com.velbelia.conference.leanin.payloads

class MessageRequest(val body: String, val userId: Long)
