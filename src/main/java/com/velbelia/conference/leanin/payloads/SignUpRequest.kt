/*
 * Combines QR sign-in data with profile fields for signing up; push token may be null and source
 * is always "android".
 */
package com.velbelia.conference.leanin.payloads

open class SignUpRequest(
        val qrText: String,
        val version: String,
        val pushToken: String?,
        var name: String,
        var email: String,
        var phone: String,
        var company: String,
        var function: String
) {

    val source = "android"
}
