/*
 * Builds a schedule list with one row per clock hour in which at least one stored Realm event
 * starts. onViewCreated finds the earliest and latest start times, walks from the first hour to
 * the last one hour at a time, and gives each hour that has events a ScheduleRow with a formatted
 * label and that hour's query results. Tapping an event opens EventActivity with the event's id,
 * and a RESULT_OK return refreshes the list. The Realm instance is opened in onViewCreated and
 * closed in onDestroyView, so the results held by the rows are only usable while the view exists.
 */
package com.velbelia.conference.leanin.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velbelia.conference.leanin.R
import com.velbelia.conference.leanin.activities.EventActivity
import com.velbelia.conference.leanin.adapters.ScheduleEventRecyclerViewAdapter
import com.velbelia.conference.leanin.adapters.ScheduleRecyclerViewAdapter
import com.velbelia.conference.leanin.models.Event
import com.velbelia.conference.leanin.models.ScheduleRow
import io.realm.Realm
import io.realm.Sort
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class ScheduleFragment : Fragment() {

    private val TAG = "ScheduleFragment"
    // Opened with the view, whose rows hold its query results, and closed with it.
    private lateinit var realm: Realm

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_schedule, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        // Label is the full weekday name, the two-digit day of the month, and the hour in 24-hour
        // form.
        val formatter = DateTimeFormat.forPattern("EEEE dd, HH:mm")

        realm = Realm.getDefaultInstance()
        // An event whose start time is not set has no hour row.
        val initialEvent = realm.where(Event::class.java).isNotNull("startDateTime")
            .sort("startDateTime", Sort.ASCENDING).findFirst()
        // The latest start time is the upper bound of the hourly walk below.
        val lastEvent = realm.where(Event::class.java)
            .sort("startDateTime", Sort.DESCENDING).findFirst()

        val scheduleRows : MutableList<ScheduleRow> = mutableListOf()

        // With no events the list stays empty and the adapter shows no rows.
        if (initialEvent != null && lastEvent != null) {
            // Truncates the first start time to its hour in the device's time zone, for example
            // 9:47:12.300 becomes 9:00:00.000, so that rows line up with whole hours.
            var startHour = DateTime(initialEvent.startDateTime!!).minuteOfHour().setCopy(0)
            startHour = startHour.secondOfMinute().setCopy(0)
            startHour = startHour.millisOfSecond().setCopy(0)
            Log.d(TAG, startHour.toString())

            // One row per hour that has at least one event starting in it
            while (startHour.millis <= lastEvent.startDateTime!!) {
                val endHour = startHour.hourOfDay().addToCopy(1)
                // The hour is half-open, start included and end excluded, so an event starting
                // exactly at 10:00 falls only in the 10:00 row.
                val eventsForHour = realm.where(Event::class.java).greaterThanOrEqualTo("startDateTime", startHour.millis)
                    .lessThan("startDateTime", endHour.millis)
                    .sort("startDateTime", Sort.ASCENDING)
                    .findAll()

                // Hours with no events add no row, so gaps in the programme leave no empty
                // headers.
                if (eventsForHour.size > 0) {
                    var date : String = formatter.print(startHour.millis)
                    var scheduleRow = ScheduleRow(date, eventsForHour)
                    scheduleRows.add(scheduleRow)
                }
                startHour = endHour
            }

        }

        val adapter = ScheduleRecyclerViewAdapter(context!!, scheduleRows, object : ScheduleEventRecyclerViewAdapter.ItemClickListener {
            override fun onItemClick(view: View, position: Int, element: Event) {
                val intent  = Intent(context, EventActivity::class.java)
                intent.putExtra("eventId", element.id)
                // Request code 1 is what onActivityResult checks before refreshing.
                startActivityForResult(intent, 1)
            }
        })

        recyclerView.adapter = adapter
    }

    override fun onDestroyView() {
        // Closed before super so the Realm opened in onViewCreated is released together with the
        // rows that hold its results.
        realm.close()
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Looks the list up again instead of keeping a reference; notifyDataSetChanged
            // re-binds every row, and because Realm query results are live, changes made in
            // EventActivity appear.
            val recyclerView = view!!.findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView.adapter!!.notifyDataSetChanged()
        }
    }
}
