package com.velbelia.conference.leanin.models

/**
 * Comments are only shown, never stored, so this is a plain class.
 */
class Comment {
    var comment: String? = null
    var user: UserResponse? = null
}
