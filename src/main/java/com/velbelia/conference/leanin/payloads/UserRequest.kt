/*
 * Holds a set of profile strings, all mutable after construction.
 */
package com.velbelia.conference.leanin.payloads

open class UserRequest(
        var name: String,
        var company: String,
        var function: String,
        var phone: String,
        var linkedin: String
)
