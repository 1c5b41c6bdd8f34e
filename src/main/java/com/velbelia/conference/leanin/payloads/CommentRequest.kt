/*
 * Pairs the text of a comment with the id of its post.
 */
package com.velbelia.conference.leanin.payloads

class CommentRequest(val comment: String, val postId: Long)
