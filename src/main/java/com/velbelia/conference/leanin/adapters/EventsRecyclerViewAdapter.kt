package com.velbelia.conference.leanin.adapters

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import com.velbelia.conference.leanin.R
import com.velbelia.conference.leanin.api.ApiSingleton
import com.velbelia.conference.leanin.models.Event
import com.velbelia.conference.leanin.models.User
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import io.realm.Realm
import org.joda.time.Duration
import org.joda.time.format.PeriodFormatterBuilder

class EventsRecyclerViewAdapter(val mContext: Context?, var mData: List<Event>) :
        RecyclerView.Adapter<EventsRecyclerViewAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    private var mClickListener: ItemClickListener? = null
    /**
     * The first stored User is read once when the adapter is built. After that it is replaced only
     * by attend or revoke responses.
     */
    var user = Realm.getDefaultInstance().where(User::class.java).findFirst()


    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.recyclerview_events, parent, false)
        return ViewHolder(view)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val event = mData[position]

        var url = ApiSingleton.fileUrl(event.image)

        // Picasso loads only when the file URL is non-empty. An empty URL falls back to the
        // placeholder drawable.
        if (url.isNotEmpty()) {
            Picasso.get().load(url).into(holder.image)
        } else {
            holder.image.setImageDrawable(mContext?.resources?.getDrawable(R.drawable.event_placeholder))
        }
        // if event is a talk display the speaker icon
        if (event.type == "TALK") {
            holder.speaker.setImageDrawable(mContext?.resources?.getDrawable(R.drawable.ic_speaker))
        } else {
            // if event is not a talk display the placeholder image
            holder.speaker.setImageDrawable(mContext?.resources?.getDrawable(R.drawable.activity_placeholder))
        }
        holder.title.text = event.title
        holder.location.text = event.location?.name
        // This needs startDateTime to be non-null and throws otherwise, even though the duration
        // block below checks for null.
        holder.time.text = DateUtils.formatDateTime(mContext, event.startDateTime!!,
                DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_ALL)

        // Calculate and display "15m" or "1h30m" style durations between start/endtime
        if (event.startDateTime != null && event.endDateTime != null) {
            val formatter = PeriodFormatterBuilder()
                    .appendHours()
                    .appendSuffix("h")
                    .appendMinutes()
                    .appendSuffix("m")
            // Duration runs from start to end in epoch millis. 5,400,000 ms prints as "1h30m" and
            // 900,000 ms as "15m", because fields that are zero are left out.
            val duration = Duration(event.startDateTime!!, event.endDateTime!!)
            holder.duration.text = formatter.toFormatter().print(duration.toPeriod())
        }

        // Only events with a limited number of seats (maxAtt > 0) can be saved to the agenda
        if (event.maxAtt > 0) {
            // The row is made visible again here because an earlier binding for an unseated event
            // may have hidden it.
            holder.checkedIn.visibility = View.VISIBLE
            // This runs only when maxAtt > 0, so user is dereferenced only for rows that can be
            // saved to the agenda.
            if (this.user!!.attending.contains(event)) {
                holder.checkedIn.setImageDrawable(mContext!!.resources.getDrawable(R.drawable.ic_remove_event))
                holder.checkedInLabel.visibility = View.GONE
                holder.checkedInArrow.visibility = View.GONE
            } else {
                holder.checkedInLabel.visibility = View.VISIBLE
                holder.checkedInArrow.visibility = View.VISIBLE
                holder.checkedIn.setImageDrawable(mContext!!.resources.getDrawable(R.drawable.ic_add_event))
            }
            // display the seats left badge
            val seatsLeft = event.maxAtt - event.currAtt
            holder.seats.text = "$seatsLeft seats left"
            holder.seatsCard.visibility = View.VISIBLE
        } else {
            // Otherwise hide the UI elements that show the event is saved to agenda
            holder.checkedInLabel.visibility = View.GONE
            holder.checkedInArrow.visibility = View.GONE
            holder.checkedIn.visibility = View.GONE
            holder.seatsCard.visibility = View.GONE
        }

        // Clicking the check-in icon revokes or saves the attendance and updates the user in Realm
        holder.checkedIn.setOnClickListener {
            // Membership is checked when tapped, not when bound, so a row reflects any attend or
            // revoke that finished after it was bound.
            if (this.user!!.attending.contains(event)) {
                revokeAttend(holder, event)
            } else {
                attend(holder, event)
            }
        }
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    fun getItem(position: Int): Event {
        return mData[position]
    }

    // allows clicks events to be caught
    fun setClickListener(itemClickListener: ItemClickListener) {
        this.mClickListener = itemClickListener
    }

    // callback for clicks on a row
    interface ItemClickListener {
        fun onItemClick(view: View, position: Int, element: Event)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var image: AppCompatImageView = itemView.findViewById(R.id.imageView)
        var checkedIn: AppCompatImageView = itemView.findViewById(R.id.checkedIn)
        var checkedInLabel: View = itemView.findViewById(R.id.checkedInLabel)
        var checkedInArrow: View = itemView.findViewById(R.id.checkedInArrow)
        var title: AppCompatTextView = itemView.findViewById(R.id.title)
        var location: AppCompatTextView = itemView.findViewById(R.id.location)
        var time: AppCompatTextView = itemView.findViewById(R.id.time)
        var duration: AppCompatTextView = itemView.findViewById(R.id.duration)
        var speaker: CircleImageView = itemView.findViewById(R.id.speakerImageView)
        var seats: AppCompatTextView = itemView.findViewById(R.id.seats)
        var seatsCard: View = itemView.findViewById(R.id.seatsCard)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // adapterPosition is read when the click happens, so it follows later inserts and
            // removals; it is -1 while the row is being removed, and such clicks are dropped.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            mClickListener?.onItemClick(view, adapterPosition, mData[adapterPosition])
        }
    }

    /**
     * ParsedRequestListner handle the response from the API and update the realm
     * with a new user resource returned from API
     * @Param holder Holds current recyclerview holder
     * @Param event Event to attend to
     */
    private fun attend(holder: ViewHolder, event: Event) {
        ApiSingleton.attendEvent(event, object : ParsedRequestListener<User> {
            override fun onResponse(response: User) {
                val realm = Realm.getDefaultInstance()
                realm.executeTransaction(object : Realm.Transaction {
                    override fun execute(realm: Realm) {
                        // Runs inside the transaction because managed Realm objects can only be
                        // changed there. The count is raised locally first: if 10 seats with 3
                        // taken becomes 4, the badge shows "6 seats left".
                        event.currAtt++
                        // The server's User replaces the cached one, so the attending list matches
                        // what the server recorded; its copy of this event carries the recorded
                        // count, which is not raised a second time.
                        user = realm.copyToRealmOrUpdate(response)
                    }
                })
                realm.close()
                //This updates the view
                holder.checkedInLabel.visibility = View.GONE
                holder.checkedInArrow.visibility = View.GONE
                holder.checkedIn.setImageDrawable(mContext!!.resources.getDrawable(R.drawable.ic_remove_event))
                val seatsLeft = event.maxAtt - event.currAtt
                holder.seats.text = "$seatsLeft seats left"
            }

            override fun onError(anError: ANError) {
                anError.printStackTrace()
                // Every error from the attend request leads to the same alert, whatever the cause.
                showFullEventAlert()
            }
        })
    }

    /**
     * ParsedRequestListner handle the response from the API and update the realm
     * with a new user resource returned from API
     * @Param holder Holds current recyclerview holder
     * @Param event Event to revoke the attendance
     */
    private fun revokeAttend(holder: ViewHolder, event: Event) {
        ApiSingleton.revokeAttendEvent(event, object : ParsedRequestListener<User> {
            override fun onResponse(response: User) {
                val realm = Realm.getDefaultInstance()
                realm.executeTransaction(object : Realm.Transaction {
                    override fun execute(realm: Realm) {
                        // Mirrors attend: the server's User replaces the cached copy so attending
                        // no longer holds this event.
                        user = realm.copyToRealmOrUpdate(response)
                        // This lowers the local count by one. If maxAtt is 10 and currAtt goes
                        // from 4 to 3, the badge shows "7 seats left".
                        event.currAtt--
                    }
                })
                realm.close()

                //This updates the view
                holder.checkedInLabel.visibility = View.VISIBLE
                holder.checkedInArrow.visibility = View.VISIBLE
                holder.checkedIn.setImageDrawable(mContext!!.resources.getDrawable(R.drawable.ic_add_event))
                val seatsLeft = event.maxAtt - event.currAtt
                holder.seats.text = "$seatsLeft seats left"
            }

            override fun onError(anError: ANError) {
                anError.printStackTrace()
            }
        })
    }

    /**
     * Display error message
     */
    internal fun showFullEventAlert() {
        // This needs a non-null Context. The dialog is built from mContext, not from the row's
        // view.
        val builder = AlertDialog.Builder(mContext!!)
        builder.setTitle("We cannot add you to this event right now.")
                .setMessage("The event might be full, you might have one already selected or the internet connection might be down, please try again later.")
                .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }

        val dialog = builder.create()
        dialog.show()

    }

}
