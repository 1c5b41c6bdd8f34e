package com.velbelia.conference.leanin.filters

import android.text.InputFilter
import android.text.Spanned

/**
 * Refuses an edit that would leave the text with more than maxLines lines (a line per '\n', plus
 * one).
 */
class MaxLinesInputFilter(private val maxLines: Int) : InputFilter {

    override fun filter(source: CharSequence, start: Int, end: Int,
                        dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        // The text as it would be after the edit: dest with dstart..dend replaced by the input.
        val result = StringBuilder(dest).replace(dstart, dend, source.subSequence(start, end).toString())
        val lines = result.count { it == '\n' } + 1
        // "" drops the inserted text, null keeps the edit as typed.
        return if (lines > maxLines) "" else null
    }
}
