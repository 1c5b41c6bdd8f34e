/*
 * Shows one speaker's profile, read from the local Realm by the "speakerId" extra. A missing or -1
 * id, or no matching Speaker, finishes the screen at once. The Realm instance lives as long as the
 * activity, because the Speaker returned by findFirst is a managed object read from that instance.
 * It is closed in onDestroy.
 */
package com.velbelia.conference.leanin.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.velbelia.conference.leanin.R
import com.velbelia.conference.leanin.api.ApiSingleton
import com.velbelia.conference.leanin.models.Speaker
import com.squareup.picasso.Picasso
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_speaker.*

class SpeakerActivity : AppCompatActivity() {
    // Opened with the screen and closed when it is destroyed.
    private val realm = Realm.getDefaultInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_speaker)

        // Null when there are no extras; -1 when the key is absent. Both cases lead to finish().
        val speakerId = intent.extras?.getLong("speakerId", -1)

        if (speakerId != null && speakerId != -1L) {
            val speaker = realm.where(Speaker::class.java).equalTo("id", speakerId).findFirst()

            if (speaker != null) {
                backButton.setOnClickListener {
                    this.onBackPressed()
                }

                // A speaker "Ada Lovelace" gets the title "ada lovelace." with a trailing period.
                titleTextView.text = "${speaker.firstName.toLowerCase()} ${speaker.lastName.toLowerCase()}."
                userWork.text = speaker.title
                userName.text = "${speaker.firstName} ${speaker.lastName}"
                userDescription.text = speaker.details

                // An empty URL means there is no usable picture, so the placeholder is set
                // directly. Otherwise Picasso shows the placeholder while loading and again if the
                // load fails.
                val url = ApiSingleton.fileUrl(speaker.picture)

                if (url.isNotEmpty()) {
                    Picasso.get()
                            .load(url)
                            .placeholder(R.drawable.ic_user_placeholder)
                            .error(R.drawable.ic_user_placeholder)
                            .into(userImage)
                } else {
                    userImage.setImageDrawable(resources.getDrawable(R.drawable.ic_user_placeholder))
                }
            } else {
                finish()
            }
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        // Closed before super.onDestroy, after which no view reads the speaker.
        realm.close()
        super.onDestroy()
    }
}
