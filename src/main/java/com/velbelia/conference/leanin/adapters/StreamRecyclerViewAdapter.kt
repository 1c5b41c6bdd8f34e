/*
 * A RecyclerView adapter that shows a feed of posts, one row per element of mData, with the
 * author's picture and name, an optional image, linkified text, a relative age, counts, and like
 * and delete controls. Whole-row and delete taps go out through the single ItemClickListener, and
 * taps on the author open PublicProfileActivity. Like taps change the tint first, then call
 * ApiSingleton and, on success, update userMe.likedPosts inside a Realm transaction.
 * onBindViewHolder reads likedPosts again to choose the tint whenever a row is rebound. userMe is
 * read once, when the adapter is built, so a User must already be stored in the default Realm by
 * then.
 */
package com.velbelia.conference.leanin.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import com.velbelia.conference.leanin.R
import com.velbelia.conference.leanin.activities.PublicProfileActivity
import com.velbelia.conference.leanin.api.ApiSingleton
import com.velbelia.conference.leanin.models.Post
import com.velbelia.conference.leanin.models.User
import com.velbelia.conference.leanin.models.UserResponse
import com.squareup.picasso.Picasso
import com.stfalcon.imageviewer.StfalconImageViewer

import de.hdodenhof.circleimageview.CircleImageView

import io.realm.Realm

import java.util.regex.Pattern

import org.joda.time.Duration

/**
 * mContext is used to inflate rows, read resources and start activities; mData is the list that
 * positions index directly.
 */
class StreamRecyclerViewAdapter(private val mContext: Context, var mData: List<Post>) : RecyclerView.Adapter<StreamRecyclerViewAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    private var mClickListener: ItemClickListener? = null
    /**
     * The !! throws at construction if no User is stored; the same object is read while binding
     * and changed in the like callbacks.
     */
    val userMe = Realm.getDefaultInstance().where(User::class.java).findFirst()!!

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.recyclerview_stream, parent, false)
        return ViewHolder(view)
    }

    // binds the post data to the views in each row
    @SuppressLint("RestrictedApi")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = mData[position]

        // User picture
        val pictureUrl = ApiSingleton.fileUrl(item.user?.picture)
        // An empty URL gets the placeholder set directly; otherwise Picasso shows it while loading
        // and again if loading fails.
        if (pictureUrl.isNotEmpty())
            Picasso.get().load(pictureUrl).placeholder(R.drawable.ic_user_placeholder).error(R.drawable.ic_user_placeholder).into(holder.userImage)
        else
            holder.userImage.setImageDrawable(mContext.resources.getDrawable(R.drawable.ic_user_placeholder))

        // Image
        val imageUrl = ApiSingleton.fileUrl(item.image)
        if (imageUrl.isNotEmpty()) {
            // Setting the placeholder first stops a recycled row from showing the previous post's
            // image until the new load finishes.
            holder.image.setImageDrawable(mContext.resources.getDrawable(R.drawable.event_placeholder))
            holder.image.visibility = View.VISIBLE
            Picasso.get().load(imageUrl).into(holder.image)
            // The listener is set again on each bind so that it captures this row's imageUrl; the
            // viewer opens with a one-item list.
            holder.image.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    StfalconImageViewer.Builder<String>(mContext, listOf(imageUrl)) { view, imageURL ->
                        Picasso.get().load(imageURL).into(view)
                    }.show()
                }
            })

        } else holder.image.visibility = View.GONE


        holder.userName.text = item.user?.name
        holder.userWork.text = "${item.user?.function} @ ${item.user?.company}"
        holder.likes.text = "${item.likes} likes"
        holder.comments.text = "${item.comments} comments"
        holder.body.text = item.title

        // Make links and hashtags in the body clickable
        holder.body.movementMethod = LinkMovementMethod.getInstance()
        // Matches one or more '#' followed by letters, digits, '-' or '_', so "#leanin" becomes a
        // link to the HashtagActivity content URI with "#leanin" appended.
        val p = Pattern.compile("[#]+[A-Za-z0-9-_]+\\b")
        // Linkify.ALL runs first because the mask form of addLinks clears existing URL spans,
        // while the pattern form adds to them; swapping the two calls would drop the hashtag
        // links.
        Linkify.addLinks(holder.body, Linkify.ALL)
        Linkify.addLinks(holder.body, p, "content://com.velbelia.conference.leanin.activities.HashtagActivity/", null, null)

        // Set timestamps
        val duration = Duration(item.createdAt, System.currentTimeMillis())
        // Only the largest whole unit is shown; for example, 90 minutes gives standardDays 0 and
        // standardHours 1, so the text is "1h".
        if (duration.standardDays > 0)
            holder.timestamp.text = "${duration.standardDays}d"
        else if (duration.standardHours > 0)
            holder.timestamp.text = "${duration.standardHours}h"
        else if (duration.standardMinutes > 0)
            holder.timestamp.text = "${duration.standardMinutes}m"
        else if (duration.standardSeconds > 0)
            holder.timestamp.text = "${duration.standardSeconds}s"
        // Under a second, or stamped ahead of this device's clock: a recycled row keeps no other post's time.
        else
            holder.timestamp.text = "0s"


        // Hide delete button if it's not user's post
        if (item.user?.id == userMe.id) {
            // Only the author's own posts show delete; rows are recycled, so both branches must
            // set visibility.
            holder.delete.visibility = View.VISIBLE
        } else {
            holder.delete.visibility = View.GONE
        }

        // Check if liked
        if (userMe.likedPosts.contains(item)) {
            // colorPrimary marks a liked post and black an unliked one; like and revokeLike use
            // the same two colours.
            holder.likeButton.supportImageTintList = ColorStateList.valueOf(mContext.resources.getColor(R.color.colorPrimary))
        } else {
            holder.likeButton.supportImageTintList = ColorStateList.valueOf(Color.BLACK)
        }

        // toggle like on click
        holder.likeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The choice is made from likedPosts at the moment of the tap, and likedPosts
                // changes only once a response has been stored.
                if (userMe.likedPosts.contains(item))
                    revokeLike(holder, item)
                else
                    like(holder, item)
            }
        })


        // delete button
        holder.delete.setOnClickListener {
            // The adapter does not remove the row itself; the listener decides what deleting
            // means.
            mClickListener?.onItemDeleteClick(item)
        }

        // open user profile activity
        holder.userImage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // These three listeners require the post to have a user; the !! throws otherwise.
                openProfileActivity(item.user!!)
            }
        })
        holder.userName.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                openProfileActivity(item.user!!)
            }
        })
        holder.userWork.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                openProfileActivity(item.user!!)
            }
        })
    }

    // total number of rows
    override fun getItemCount(): Int {
        return mData.size
    }


    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * The views are looked up once when the holder is created and reused on every rebind.
         */
        var body: AppCompatTextView = itemView.findViewById(R.id.body)
        var userImage: CircleImageView = itemView.findViewById(R.id.userImage)
        var userName: AppCompatTextView = itemView.findViewById(R.id.userName)
        var userWork: AppCompatTextView = itemView.findViewById(R.id.userWork)
        var likes: AppCompatTextView = itemView.findViewById(R.id.likes)
        var comments: AppCompatTextView = itemView.findViewById(R.id.comments)
        var image: AppCompatImageView = itemView.findViewById(R.id.image)
        var likeButton: AppCompatImageView = itemView.findViewById(R.id.likeButton)
        var delete: AppCompatImageView = itemView.findViewById(R.id.delete)
        var timestamp = itemView.findViewById<AppCompatTextView>(R.id.timestamp)

        override fun onClick(view: View) {
            // adapterPosition is -1 while the row is being removed; such clicks are dropped.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            mClickListener?.onItemClick(view, adapterPosition, mData[adapterPosition])
        }

        init {
            // Taps on the row background go to onClick; children with their own listeners handle
            // their own taps.
            itemView.setOnClickListener(this)
        }
    }

    // convenience method for getting data at click position
    fun getItem(position: Int): Post {
        // No bounds check is made; a position outside 0 until mData.size throws.
        return mData[position]
    }

    // allows clicks events to be caught
    fun setClickListener(itemClickListener: ItemClickListener) {
        // Only one listener is kept, and a later call replaces it; until it is set, row and delete
        // taps are ignored.
        this.mClickListener = itemClickListener
    }

    // responds to row and delete click events
    interface ItemClickListener {
        /**
         * position is the holder's adapterPosition at the time of the tap, and element is mData at
         * that index.
         */
        fun onItemClick(view: View, position: Int, element: Post)
        fun onItemDeleteClick(element: Post)
    }


    // open public profile activity with user
    private fun openProfileActivity(user: UserResponse) {
        val intent = Intent(mContext, PublicProfileActivity::class.java)
        // The profile screen receives only the user's id, under the "userId" extra.
        intent.putExtra("userId", user.id)
        ContextCompat.startActivity(mContext, intent, null)
    }

    @SuppressLint("RestrictedApi")
    // Like post
    private fun like(holder: ViewHolder, item: Post) {
        // The tint changes before the request so the tap shows at once; onError restores it, as
        // likedPosts is then unchanged.
        holder.likeButton.supportImageTintList = ColorStateList.valueOf(mContext.resources.getColor(R.color.colorPrimary))

        // If the row is rebound before the response arrives, holder may by then show another post;
        // only the likes text below is guarded against that.
        ApiSingleton.likePost(item, object : ParsedRequestListener<Post> {
            override fun onResponse(response: Post) {
                // use closes this Realm instance once the transaction has finished.
                Realm.getDefaultInstance().use {
                    it.executeTransaction(object : Realm.Transaction {
                        override fun execute(realm: Realm) {
                            // The server's copy of the post is stored first, so the entry added to
                            // likedPosts refers to the updated post.
                            realm.copyToRealmOrUpdate(response)
                            userMe.likedPosts.add(response)
                            realm.copyToRealmOrUpdate(userMe)
                            // The holder may have been rebound to another post by the time the
                            // response arrives; the text is written only while it shows this one.
                            if (holder.adapterPosition != RecyclerView.NO_POSITION && mData[holder.adapterPosition] == item)
                                holder.likes.text = "${response.likes} likes"

                        }
                    })
                }

            }

            override fun onError(anError: ANError) {
                anError.printStackTrace()
                // On failure likedPosts is left unchanged, so restoring black keeps the tint in
                // line with what the next bind will show.
                holder.likeButton.supportImageTintList = ColorStateList.valueOf(Color.BLACK)
            }
        })
    }

    @SuppressLint("RestrictedApi")
    // Revoke like
    private fun revokeLike(holder: ViewHolder, item: Post) {
        // The black tint is applied before the request, as in like, so the tap is visible at once.
        holder.likeButton.supportImageTintList = ColorStateList.valueOf(Color.BLACK)
        ApiSingleton.revokeLikePost(item, object : ParsedRequestListener<Post> {
            override fun onResponse(response: Post) {
                Realm.getDefaultInstance().use {
                    it.executeTransaction(object : Realm.Transaction {
                        override fun execute(realm: Realm) {
                            // The bound item is removed from likedPosts, whereas like adds the
                            // response; contains() in onBindViewHolder must treat the two as
                            // equal.
                            userMe.likedPosts.remove(item)
                            realm.copyToRealmOrUpdate(userMe)
                            realm.copyToRealmOrUpdate(response)
                            if (holder.adapterPosition != RecyclerView.NO_POSITION && mData[holder.adapterPosition] == item)
                                holder.likes.text = "${response.likes} likes"
                        }
                    })
                }
            }

            override fun onError(anError: ANError) {
                anError.printStackTrace()
                // Putting colorPrimary back matches likedPosts, which still holds the post after a
                // failed revoke.
                holder.likeButton.supportImageTintList = ColorStateList.valueOf(mContext.resources.getColor(R.color.colorPrimary))
            }
        })

    }

}
