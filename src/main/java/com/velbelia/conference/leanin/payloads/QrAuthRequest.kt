/*
 * Carries scanned QR text, app version and an optional push token; source is always "android".
 */
package com.velbelia.conference.leanin.payloads

class QrAuthRequest(val qrText: String, val version: String, val pushToken: String?) {
    val source = "android"
}
