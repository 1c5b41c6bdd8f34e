/*
 * Shows another attendee's profile and lets the current user follow or unfollow them. The
 * attendee's id comes from the "userId" extra and is looked up as a stored UserResponse. The
 * screen finishes when the id is absent or no match is stored. The current user's contacts set the
 * follow button label. Follow and unfollow calls replace userMe with the User the server returns,
 * and a LinkedIn link opens in a viewer app.
 */
package com.velbelia.conference.leanin.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import com.velbelia.conference.leanin.R
import com.velbelia.conference.leanin.api.ApiSingleton
import com.velbelia.conference.leanin.models.User
import com.velbelia.conference.leanin.models.UserResponse
import com.squareup.picasso.Picasso

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_public_profile.*

class PublicProfileActivity : AppCompatActivity() {

    // Opened with the screen and closed when it is destroyed.
    private val realm = Realm.getDefaultInstance()
    // The first stored User is taken as the current user; the !! throws during construction if
    // none is stored.
    var userMe = realm.where(User::class.java).findFirst()!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_public_profile)

        // Null when the intent has no extras, and -1 when the key is missing; both lead to finish
        // below.
        val userId = intent.extras?.getLong("userId", -1L)

        if (userId != null && userId != -1L) {
            val user = realm.where(UserResponse::class.java).equalTo("id", userId).findFirst()
            if (user == null) {
                finish()
                return
            }

            backButton.setOnClickListener {
                onBackPressed()
            }

            titleTextView.text = "${user.name}."
            userWork.text = "${user.function} @ ${user.company}"
            userName.text = "${user.name}."

            val imageUrl = ApiSingleton.fileUrl(user.picture)
            if (imageUrl.isNotEmpty()) {
                Picasso.get()
                    .load(imageUrl)
                    .placeholder(R.drawable.ic_user_placeholder)
                    .error(R.drawable.ic_user_placeholder)
                    .into(userImage)
            } else {
                userImage.setImageDrawable(resources.getDrawable(R.drawable.ic_user_placeholder))
            }

            if (userMe.contacts.contains(user)) {
                followButton.text = "Unfollow"
            } else {
                followButton.text = "Follow"
            }

            // Membership is checked again on each click, so the choice follows the userMe
            // refreshed by the last server response, not the label alone.
            followButton.setOnClickListener {
                if (userMe.contacts.contains(user)) {
                    unfollow(user)
                } else {
                    follow(user)
                }
            }

            if (user.linkedin == null || user.linkedin!!.isEmpty()) {
                linkedinButton.text = "LinkedIn not available"
                linkedinButton.alpha = 0.5f
                linkedinButton.isEnabled = false
            } else {
                linkedinButton.setOnClickListener {
                    // Stored links may lack a scheme; default to https
                    val linkedLink: String = if (!user.linkedin!!.startsWith("http")) "https://${user.linkedin}" else user.linkedin!!
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(linkedLink)
                    startActivity(intent)
                }
            }
        } else {
            finish()
            return
        }
        // RESULT_OK is set only when a profile was actually shown.
        setResult(RESULT_OK)
    }

    private fun follow(userResponse: UserResponse) {
        // The label changes before the server replies, and back when the request fails.
        followButton.text = "Unfollow"
        ApiSingleton.followUser(userResponse, object : ParsedRequestListener<User> {
            override fun onResponse(response: User) {
                realm.executeTransaction {
                    // Keeping the managed copy returned by Realm means later contains checks see
                    // the server's updated contacts.
                    userMe = it.copyToRealmOrUpdate(response)
                }
            }

            override fun onError(anError: ANError) {
                anError.printStackTrace()
                followButton.text = "Follow"
            }
        })
    }

    // Mirrors follow: the label flips to Follow at once and goes back to Unfollow if the request
    // fails.
    private fun unfollow(userResponse: UserResponse) {
        followButton.text = "Follow"
        ApiSingleton.unfollowUser(userResponse, object : ParsedRequestListener<User> {
            override fun onResponse(response: User) {
                realm.executeTransaction {
                    userMe = it.copyToRealmOrUpdate(response)
                }
            }

            override fun onError(anError: ANError) {
                anError.printStackTrace()
                followButton.text = "Unfollow"
            }
        })
    }

    // The instance is closed here, after all uses made while the screen was open.
    override fun onDestroy() {
        realm.close()
        super.onDestroy()
    }
}
