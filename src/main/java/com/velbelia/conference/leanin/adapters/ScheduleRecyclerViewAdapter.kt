package com.velbelia.conference.leanin.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velbelia.conference.leanin.R
import com.velbelia.conference.leanin.models.ScheduleRow

/**
 * One row per hour: its date text above the hour's events, which sit in a nested list whose
 * clicks go straight to the listener.
 */
class ScheduleRecyclerViewAdapter(private val mContext: Context, var mData: List<ScheduleRow>,
                                  private val listener: ScheduleEventRecyclerViewAdapter.ItemClickListener) :
        RecyclerView.Adapter<ScheduleRecyclerViewAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.recyclerview_schedule, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mData[position]
        holder.date.text = item.date
        // A new inner adapter per bind, so a recycled row never shows another hour's events.
        val adapter = ScheduleEventRecyclerViewAdapter(mContext, item.events)
        adapter.setClickListener(listener)
        holder.eventsRecyclerView.adapter = adapter
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var date: AppCompatTextView = itemView.findViewById(R.id.date)
        var eventsRecyclerView: RecyclerView = itemView.findViewById(R.id.eventsRecyclerView)

        init {
            eventsRecyclerView.layoutManager = LinearLayoutManager(mContext, RecyclerView.VERTICAL, false)
            // The outer list does the scrolling.
            eventsRecyclerView.isNestedScrollingEnabled = false
        }
    }
}
