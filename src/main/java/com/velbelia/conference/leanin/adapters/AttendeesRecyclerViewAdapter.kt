/*
 * Shows attendees in a RecyclerView, each row with picture, name, role and company, and a button
 * to follow or unfollow that attendee. The adapter reads the first stored User from Realm once, at
 * construction, and each row's button label depends on whether that user's contacts contain the
 * row's item. Follow and unfollow change the label at once and call ApiSingleton. On success they
 * save the returned User in Realm and make it the cached user, so later binds and clicks see the
 * new contacts. Taps on a whole row go to the listener given to setClickListener.
 */
package com.velbelia.conference.leanin.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import com.velbelia.conference.leanin.R
import com.velbelia.conference.leanin.api.ApiSingleton
import com.velbelia.conference.leanin.models.User
import com.velbelia.conference.leanin.models.UserResponse
import com.google.android.material.button.MaterialButton
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import io.realm.Realm

/**
 * mData is indexed directly by adapter position in onBindViewHolder, in row clicks and in getItem,
 * and getItemCount reports its size.
 */
class AttendeesRecyclerViewAdapter (private val mContext: Context, var mData: List<UserResponse>) : RecyclerView.Adapter<AttendeesRecyclerViewAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    private var mClickListener: ItemClickListener? = null
    /**
     * Its contacts list sets every row's Follow or Unfollow label, and follow and unfollow replace
     * it with the server's answer.
     */
    var user: User

    init {
        // findFirst()!! throws if no User is stored in the default Realm, so a User must be saved
        // before this adapter is built.
        user = Realm.getDefaultInstance().use { it.where(User::class.java).findFirst()!! }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = mInflater.inflate(R.layout.recyclerview_attendees, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item: UserResponse = mData[position]
        // An empty URL from fileUrl skips Picasso and shows the placeholder directly. A failed
        // load ends on the same placeholder.
        val url: String = ApiSingleton.fileUrl(item.picture)
        if (url.isNotEmpty()) {
            Picasso.get()
                .load(url)
                .placeholder(R.drawable.ic_user_placeholder)
                .error(R.drawable.ic_user_placeholder)
                .into(holder.userImage)
        } else {
            holder.userImage.setImageDrawable(mContext.resources.getDrawable(R.drawable.ic_user_placeholder))
        }
        holder.userName.text = item.name
        // For example, function "Designer" and company "Studio" give "Designer @ Studio".
        holder.userWork.text = "${item.function} @ ${item.company}"

        // The label is set on every bind because recycled rows may still show a previous
        // attendee's text.
        if (user.contacts.contains(item)) {
            holder.followButton.text = "Unfollow"
        } else {
            holder.followButton.text = "Follow"
        }
        // The listener checks contacts again when clicked, so it acts on the cached user as it is
        // then, not on the label shown.
        holder.followButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (user.contacts.contains(item)) {
                    unfollow(holder, item)
                } else {
                    follow(holder, item)
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    /**
     * Looks up the four views once for each inflated row and handles taps on the whole row. The
     * follow button gets its own listener in onBindViewHolder.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var userImage: CircleImageView
        var userName: AppCompatTextView
        var userWork: AppCompatTextView
        var followButton: MaterialButton

        init {
            userImage = itemView.findViewById(R.id.userImage)
            userName = itemView.findViewById(R.id.userName)
            userWork = itemView.findViewById(R.id.userWork)
            followButton = itemView.findViewById(R.id.followButton)
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // adapterPosition is -1 while the row is being removed; such clicks are dropped.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            mClickListener?.onItemClick(view, adapterPosition, mData[adapterPosition])
        }
    }

    /**
     * Same lookup by position as the click path. It throws for any position outside mData.
     */
    fun getItem(position: Int): UserResponse { return mData[position]}

    fun setClickListener(itemClickListener: ItemClickListener) {
        mClickListener = itemClickListener
    }

    interface ItemClickListener {
        fun onItemClick(view: View, position: Int, element: UserResponse)
    }

    private fun follow(holder: ViewHolder, userResponse: UserResponse) {
        // The label flips before the request completes, and back on error.
        holder.followButton.text = "Unfollow"
        // On success the saved copy from copyToRealmOrUpdate replaces user, so the next contains
        // check finds the new contact.
        ApiSingleton.followUser(userResponse, object : ParsedRequestListener<User> {
            override fun onResponse(response: User) {
                Realm.getDefaultInstance().use {
                    it.executeTransaction { realm ->
                        user = realm.copyToRealmOrUpdate(response)
                    }
                }
            }

            // Only the label is reverted. The cached user is left unchanged and still holds the
            // contacts from before the click.
            override fun onError(anError: ANError) {
                anError.printStackTrace()
                holder.followButton.text = "Follow"
            }
        })
    }

    private fun unfollow(holder: ViewHolder, userResponse: UserResponse) {
        // Same optimistic flip as follow, also undone on error.
        holder.followButton.text = "Follow"
        // The returned User replaces the cached one in the same way as in follow.
        ApiSingleton.unfollowUser(userResponse, object : ParsedRequestListener<User> {
            override fun onResponse(response: User) {
                Realm.getDefaultInstance().use {
                    it.executeTransaction { realm ->
                        user = realm.copyToRealmOrUpdate(response)
                    }
                }
            }

            override fun onError(anError: ANError) {
                anError.printStackTrace()
                holder.followButton.text = "Unfollow"
            }
        })
    }

}
