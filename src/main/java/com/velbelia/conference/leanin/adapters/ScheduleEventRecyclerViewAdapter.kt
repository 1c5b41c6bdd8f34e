/*
 * Lists events as rows of title, venue name, start time and length, and passes a tapped row's
 * event to the listener set through setClickListener. Each bind reads only the event object, with
 * no store or network access. ScheduleRecyclerViewAdapter builds one of these per hour row and
 * hands it its own listener, so taps on nested rows reach that listener directly.
 */
package com.velbelia.conference.leanin.adapters

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.velbelia.conference.leanin.R
import com.velbelia.conference.leanin.models.Event
import org.joda.time.Duration
import org.joda.time.format.PeriodFormatterBuilder

class ScheduleEventRecyclerViewAdapter(private val mContext: Context, var mData: List<Event>) :
        RecyclerView.Adapter<ScheduleEventRecyclerViewAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * Null until setClickListener runs; taps before that are dropped by the ?. call in onClick.
     */
    private var mClickListener: ItemClickListener? = null

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.recyclerview_schedule_event, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val event = mData[position]
        holder.title.text = event.title
        // A missing location gives a null text, which the TextView shows as empty.
        holder.location.text = event.location?.name

        // Time and duration are written as in EventsRecyclerViewAdapter; rows without times stay blank.
        val start = event.startDateTime
        val end = event.endDateTime
        // The text holds the abbreviated weekday and date plus the time of day, in the device's
        // locale and 12/24-hour setting.
        holder.time.text = if (start == null) "" else DateUtils.formatDateTime(mContext, start,
                DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_ALL)
        if (start != null && end != null) {
            // "1h30m", "45m" or "2h": fields that are zero are left out
            val formatter = PeriodFormatterBuilder()
                    .appendHours()
                    .appendSuffix("h")
                    .appendMinutes()
                    .appendSuffix("m")
            // Duration is end minus start in milliseconds, split into hours and minutes only.
            // Example: 14:00 to 15:30 is 5,400,000 ms, printed "1h30m". A 26-hour span prints
            // "26h", as no days field is used. Seconds are dropped, and a zero length prints "0m",
            // since the last field is printed when all are zero.
            holder.duration.text = formatter.toFormatter().print(Duration(start, end).toPeriod())
        } else {
            // Cleared so that a recycled row never keeps the previous event's length.
            holder.duration.text = ""
        }
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var title: AppCompatTextView = itemView.findViewById(R.id.title)
        var location: AppCompatTextView = itemView.findViewById(R.id.location)
        var time: AppCompatTextView = itemView.findViewById(R.id.time)
        var duration: AppCompatTextView = itemView.findViewById(R.id.duration)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // adapterPosition is -1 while the row is being removed; such clicks are dropped.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            // The event is read from mData at click time, by the row's current position.
            mClickListener?.onItemClick(view, adapterPosition, mData[adapterPosition])
        }
    }

    // allows clicks events to be caught
    fun setClickListener(itemClickListener: ItemClickListener) {
        this.mClickListener = itemClickListener
    }

    // callback for clicks on a row
    interface ItemClickListener {
        fun onItemClick(view: View, position: Int, element: Event)
    }
}
