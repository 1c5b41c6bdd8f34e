package com.velbelia.conference.leanin.models

/**
 * One schedule row: the hour's label and the events starting in that hour.
 */
class ScheduleRow(val date: String, val events: List<Event>)
