/*
 * Shows one event read from the local Realm store by an id passed in the launching intent, filling
 * in its image, duration, time, description, location, seats and speaker list, and closing the
 * screen early when the id or the record is missing. One Realm instance is opened when the
 * activity is built, shared by the view setup and the attendance callbacks, and closed in
 * onDestroy. Tapping the check-in icon calls the attend or revoke API. On success the returned
 * user is written back to Realm along with a seat count adjusted by one, and the icon and seat
 * label are refreshed. Tapping a speaker opens that speaker's screen by id, and sharing hands a
 * text message to the system chooser.
 */
package com.velbelia.conference.leanin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import com.velbelia.conference.leanin.R
import com.velbelia.conference.leanin.adapters.SpeakerRecyclerViewAdapter
import com.velbelia.conference.leanin.api.ApiSingleton
import com.velbelia.conference.leanin.models.Event
import com.velbelia.conference.leanin.models.Speaker
import com.velbelia.conference.leanin.models.User
import com.squareup.picasso.Picasso

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_event.*

import org.joda.time.Duration
import org.joda.time.format.PeriodFormatterBuilder

class EventActivity : AppCompatActivity() {
    private var event: Event? = null
    // Opened with the screen and closed when it is destroyed.
    private val realm = Realm.getDefaultInstance()
    /**
     * The first stored User stands for the current user; it is read once here and replaced by the
     * managed copy after each successful attendance call.
     */
    private var user: User? = realm.where(User::class.java).findFirst()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_event)
        val bundle = intent.extras
        // A missing "eventId" extra defaults to -1, which closes the screen before any view is
        // filled.
        val eventId = bundle?.getLong("eventId", -1)
        if(eventId == -1L) { finish(); return }
        // findFirst gives null when no event has this id, and the next line then closes the
        // screen.
        event = realm.where(Event::class.java).equalTo("id", eventId).findFirst()
        if(event == null) { finish(); return }

        val eventImageUrl = ApiSingleton.fileUrl(event!!.image)
        if (eventImageUrl != "")
            Picasso.get()
                .load(eventImageUrl)
                .placeholder(R.drawable.ic_event_placeholder_red)
                .error(R.drawable.ic_event_placeholder_red)
                .into(eventImage)
        else
            eventImage.setImageDrawable(resources.getDrawable(R.drawable.ic_event_placeholder_red))
        // Only events of type "TALK" get the speaker icon; every other type gets the activity
        // placeholder.
        if(event?.type == "TALK")
            speakerImage.setImageDrawable(resources.getDrawable(R.drawable.ic_speaker))
        else
            speakerImage.setImageDrawable(resources.getDrawable(R.drawable.activity_placeholder))

        if(event?.startDateTime != null && event?.endDateTime != null){
            // Both values are epoch milliseconds, so 10:00 to 11:30 gives 5,400,000 ms, which the
            // formatter below prints as "1h30m"; seconds are not printed.
            val eventDuration = Duration(event!!.startDateTime!!, event!!.endDateTime!!)
            val formatter = PeriodFormatterBuilder()
                .appendHours()
                .appendSuffix("h")
                .appendMinutes()
                .appendSuffix("m")
            duration.text = formatter.toFormatter().print(eventDuration.toPeriod())
        }

        // BACK BUTTON
        backButton.setOnClickListener { onBackPressed() }

        // TITLE
        eventTitle.text = event!!.title

        // TIMESTAMP (none while the start time is not set)
        timestamp.text = event!!.startDateTime?.let { DateUtils.formatDateTime(this, it, DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_ALL) }

        // BODY
        body.text = event!!.description

        // LOCATION
        if(event!!.location != null) {
            locationTitle.text = event!!.location!!.name
            locationDescription.text = event!!.location!!.details
            val locationImageUrl = ApiSingleton.fileUrl(event!!.location!!.picture)
            if (locationImageUrl != "")
                Picasso.get().load(locationImageUrl).placeholder(R.drawable.event_placeholder).error(R.drawable.event_placeholder).into(locationImage)
            else
                locationImage.visibility = View.GONE
        } else {
            // With no location, fixed texts are shown and the image is hidden.
            locationTitle.text = "Location to be defined"
            locationDescription.text = "We will announce the venue soon"
            locationImage.visibility = View.GONE
        }

        // CHECK-IN & / RESERVE
        if(event!!.maxAtt > 0) {
            if(user!!.attending.contains(event))
                checkedIn.setImageDrawable(resources.getDrawable(R.drawable.ic_remove_event))
            else
                checkedIn.setImageDrawable(resources.getDrawable(R.drawable.ic_add_event))
            // With maxAtt 50 and currAtt 12 this shows "38 seats left".
            seats.text = "${event!!.maxAtt - event!!.currAtt } seats left"
            seatsCard.visibility = View.VISIBLE
        } else {
            checkedIn.visibility = View.GONE
            seatsCard.visibility = View.GONE
        }
        // The icon's current state picks the request, so a tap on a reserved event revokes it. The
        // API call runs asynchronously, and RESULT_OK is set right away whatever the outcome, so
        // the caller is told to refresh.
        checkedIn.setOnClickListener {
            if(user!!.attending.contains(event))
                revokeAttend()
            else
                attend()
            setResult(Activity.RESULT_OK)
        }

        // SHARE
        share.setOnClickListener { shareEvent() }

        // SPEAKER
        if(event!!.speakers.count() == 0)
            speakerTitleLabel.visibility = View.GONE
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // Nested scrolling is turned off so the list scrolls with the surrounding page rather than
        // on its own.
        recyclerView.isNestedScrollingEnabled = false
        val adapter = SpeakerRecyclerViewAdapter(this,  event!!.speakers)
        adapter.setClickListener(object : SpeakerRecyclerViewAdapter.ItemClickListener {
            override fun onItemClick(view: View, position: Int, element: Speaker) {
                val newIntent = Intent(this@EventActivity, SpeakerActivity::class.java)
                newIntent.putExtra("speakerId", element.id)
                // The speaker screen is started for a result with request code 1.
                startActivityForResult(newIntent, 1)
            }
        })
        recyclerView.adapter = adapter

    }

    private fun attend(){
        ApiSingleton.attendEvent(event!!, object: ParsedRequestListener<User> {
            override fun onResponse(response: User) {
                realm.executeTransaction {
                    // The event is a managed Realm object, so the seat count must change inside
                    // the transaction. The count is adjusted by one locally before the response
                    // is stored, whose copy of this event in attending carries the recorded count.
                    event!!.currAtt += 1
                    user = it.copyToRealmOrUpdate(response)
                }
                // The label is recomputed from the count updated in the transaction above.
                seats.text = "${event!!.maxAtt - event!!.currAtt } seats left"
                checkedIn.setImageDrawable(resources.getDrawable(R.drawable.ic_remove_event))
            }

            override fun onError(anError: ANError) {
                anError.printStackTrace()
                // Every attend error leads to the same dialog, which lists possible causes because
                // the error itself is not inspected.
                showFullEventAlert()
            }

        })
    }

    /**
     * Mirrors attend, but here the returned user is stored before the seat count is lowered by
     * one.
     */
    private fun revokeAttend(){
        ApiSingleton.revokeAttendEvent(event!!, object: ParsedRequestListener<User> {
            override fun onResponse(response: User) {
                realm.executeTransaction {
                    user = it.copyToRealmOrUpdate(response)
                    event!!.currAtt -= 1
                }
                checkedIn.setImageDrawable(resources.getDrawable(R.drawable.ic_add_event))
                seats.text = "${event!!.maxAtt - event!!.currAtt } seats left"
            }

            override fun onError(anError: ANError) {
                // Revoke errors are only logged, so the icon and seat label keep their previous
                // state.
                anError.printStackTrace()
            }

        })
    }

    private fun shareEvent(){
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here")
        // Only the event title is taken from data; the rest of the message is fixed text.
        intent.putExtra(Intent.EXTRA_TEXT, "I will attend to ${event!!.title} during the 1st LeanIn Conference in Zürich on January 25th. Join me today! Visit www.conference-site.example")

        val shareIntent = Intent.createChooser(intent, "Share with")
        startActivity(shareIntent)
    }

    fun showFullEventAlert(){
        AlertDialog.Builder(this)
            .setTitle("We cannot add you to this event right now.")
            .setMessage("The event might be full, you might have one already selected or the internet connection might be down, please try again later.")
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
            }.create().show()
    }

    override fun onDestroy() {
        // Closes the instance opened when the activity was built, after the event and user objects
        // are no longer read.
        realm.close()
        super.onDestroy()
    }

}
