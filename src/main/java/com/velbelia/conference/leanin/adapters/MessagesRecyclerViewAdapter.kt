package com.velbelia.conference.leanin.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.velbelia.conference.leanin.R
import com.velbelia.conference.leanin.api.ApiSingleton
import com.velbelia.conference.leanin.models.Message
import com.velbelia.conference.leanin.models.Room
import com.velbelia.conference.leanin.models.User
import com.velbelia.conference.leanin.models.UserResponse
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import io.realm.Realm
import io.realm.Sort

/**
 * A row per user with the newest message of the room shared with the signed-in user. Rows are
 * read from Realm on bind, so the owner rebuilds or notifies the adapter after a chat.
 */
class MessagesRecyclerViewAdapter(private val mContext: Context, var mData: List<UserResponse>) :
        RecyclerView.Adapter<MessagesRecyclerViewAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    private var mClickListener: ItemClickListener? = null
    private val realm: Realm = Realm.getDefaultInstance()
    // The signed-in user, read once when the adapter is built.
    private val user: User? = realm.where(User::class.java).findFirst()

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.recyclerview_messages, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mData[position]
        val url = ApiSingleton.fileUrl(item.picture)
        // An empty URL means no picture, so the placeholder is set directly.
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
        holder.userWork.text = "${item.function} @ ${item.company}"

        // The room holding both users; none until one of them has written.
        val room = user?.let {
            realm.where(Room::class.java)
                .equalTo("users.id", it.id)
                .equalTo("users.id", item.id)
                .findFirst()
        }
        var last: Message? = null
        var unread = false
        if (room != null) {
            last = realm.where(Message::class.java)
                .equalTo("room.id", room.id)
                .sort("createdAt", Sort.DESCENDING)
                .findFirst()
            unread = realm.where(Message::class.java)
                .equalTo("room.id", room.id)
                .equalTo("internalRead", false)
                .findFirst() != null
        }
        holder.lastMessage.text = last?.body ?: ""
        holder.unread.visibility = if (unread) View.VISIBLE else View.GONE
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var userImage: CircleImageView = itemView.findViewById(R.id.userImage)
        var userName: AppCompatTextView = itemView.findViewById(R.id.userName)
        var userWork: AppCompatTextView = itemView.findViewById(R.id.userWork)
        var lastMessage: AppCompatTextView = itemView.findViewById(R.id.lastMessage)
        var unread: View = itemView.findViewById(R.id.unread)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // adapterPosition is -1 while the row is being removed; such clicks are dropped.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            mClickListener?.onItemClick(view, adapterPosition, mData[adapterPosition])
        }
    }

    // allows clicks events to be caught
    fun setClickListener(itemClickListener: ItemClickListener) {
        this.mClickListener = itemClickListener
    }

    // callback for clicks on a row
    interface ItemClickListener {
        fun onItemClick(view: View, position: Int, element: UserResponse)
    }
}
