/*
 * Holds only a title string for a post request.
 */
package com.velbelia.conference.leanin.payloads

class PostRequest(val title: String)
