package com.velbelia.conference.leanin.api

/**
 * The back end's answer for a list: the items are in content.
 */
class Page<T>(val content: List<T>)
