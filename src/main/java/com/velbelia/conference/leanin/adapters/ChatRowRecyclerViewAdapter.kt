/*
 * Shows chat messages in a RecyclerView. Each row holds two layouts, one for messages the current
 * user sent and one for messages from others, and each bind makes exactly one of them visible. The
 * current user comes from the first QrAuthenticationResponse stored in Realm, read each time a row
 * view is created, and is compared with each message's sentBy. Incoming rows use the picture of
 * the first room member who is not the current user. Taps on a whole row go to the listener given
 * to setClickListener.
 */
package com.velbelia.conference.leanin.adapters

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.velbelia.conference.leanin.R
import com.velbelia.conference.leanin.api.ApiSingleton
import com.velbelia.conference.leanin.models.Message
import com.velbelia.conference.leanin.models.User
import com.velbelia.conference.leanin.payloads.QrAuthenticationResponse
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import io.realm.Realm

class ChatRowRecyclerViewAdapter (private val mContext: Context, var mData: List<Message>) : RecyclerView.Adapter<ChatRowRecyclerViewAdapter.ViewHolder>() {

    private var mClickListener: ItemClickListener? = null
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * Stays null until the first view holder is created, and after that if no
     * QrAuthenticationResponse is stored. While it is null, every message is drawn as coming from
     * someone else.
     */
    private var user: User? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = mInflater.inflate(R.layout.recyclerview_chat_row, parent, false)
        // This is queried again for each new row view, so rows created later see a change to the
        // stored authentication.
        user = Realm.getDefaultInstance().use { it.where(QrAuthenticationResponse::class.java).findFirst()?.user }

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item: Message = mData[position]
        // Uses the other-person layout when no user is known or the ids differ. For example, with
        // user id 7, a sentBy of 7 picks the me layout and a sentBy of 9 picks the other layout.
        if (user == null || user?.id != item.sentBy) {
            // Both branches set both visibilities because a recycled row may last have been bound
            // through the other branch.
            holder.meLinearLayout.visibility = View.GONE
            holder.otherBody.text = item.body
            // createdAt is passed to DateUtils as epoch milliseconds, and the output shows date
            // and time with abbreviated names.
            holder.otherTimestamp.text = DateUtils.formatDateTime(mContext, item.createdAt, DateUtils.FORMAT_SHOW_DATE or
                    DateUtils.FORMAT_SHOW_TIME or
                    DateUtils.FORMAT_ABBREV_ALL)
            // room!! throws if a message has no room. The loop skips the current user and loads
            // the first other member's picture, then breaks, so a group room shows only one
            // avatar.
            for (element in item.room!!.users) {
                if (element.id == user?.id) {
                    continue
                }
                val url: String = ApiSingleton.fileUrl(element.picture)
                if (url.isNotEmpty()) {
                    Picasso.get()
                        .load(url)
                        .placeholder(R.drawable.ic_user_placeholder)
                        .error(R.drawable.ic_user_placeholder)
                        .into(holder.otherImage)
                } else {
                    holder.otherImage.setImageDrawable(mContext.resources.getDrawable(R.drawable.ic_user_placeholder))
                }
                break
            }
            holder.otherLinearLayout.visibility = View.VISIBLE
        } else {
            holder.otherLinearLayout.visibility = View.GONE
            holder.meBody.text = item.body
            holder.meTimestamp.text = DateUtils.formatDateTime(mContext, item.createdAt, DateUtils.FORMAT_SHOW_DATE or
                    DateUtils.FORMAT_SHOW_TIME or
                    DateUtils.FORMAT_ABBREV_ALL)
            holder.meLinearLayout.visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    /**
     * Holds the views of both layouts, looked up once for each inflated row, and handles taps on
     * the whole row.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var otherLinearLayout: LinearLayout
        var otherImage: CircleImageView
        var otherBody: AppCompatTextView
        var otherTimestamp: AppCompatTextView
        var meLinearLayout: LinearLayout
        var meBody: AppCompatTextView
        var meTimestamp: AppCompatTextView

        init {
            otherLinearLayout = itemView.findViewById(R.id.otherLinearLayout)
            otherImage = itemView.findViewById(R.id.otherImage)
            otherBody = itemView.findViewById(R.id.otherBody)
            otherTimestamp = itemView.findViewById(R.id.otherTimestamp)

            meLinearLayout = itemView.findViewById(R.id.meLinearLayout)
            meBody = itemView.findViewById(R.id.meBody)
            meTimestamp = itemView.findViewById(R.id.meTimestamp)
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // adapterPosition is -1 while the row is being removed; such clicks are dropped.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            mClickListener?.onItemClick(view, adapterPosition, mData[adapterPosition])
        }
    }

    /**
     * Lookup by position into mData, as in the click path.
     */
    fun getItem(position: Int): Message { return mData[position]}

    fun setClickListener(itemClickListener: ItemClickListener) {
        mClickListener = itemClickListener
    }

    interface ItemClickListener {
        fun onItemClick(view: View, position: Int, element: Message)
    }

}
