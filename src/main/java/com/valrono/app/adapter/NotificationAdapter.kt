package com.valrono.app.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.valrono.app.R
import com.valrono.app.api.NotificationItem

/**
 * The notification list (item_notification); unread ones show a dot and a bold title. Messages
 * are HTML, as the opened notification shows them.
 */
class NotificationAdapter(
    private val context: Context,
    private val items: ArrayList<NotificationItem>,
    private val onClick: (NotificationItem) -> Unit
) : RecyclerView.Adapter<NotificationAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.tvTitle)
        val message: TextView = v.findViewById(R.id.tvMessage)
        val date: TextView = v.findViewById(R.id.tvDate)
        val dot: View = v.findViewById(R.id.viewDot)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(LayoutInflater.from(context).inflate(R.layout.item_notification, parent, false))

    override fun onBindViewHolder(h: VH, position: Int) {
        val n = items[position]
        h.title.text = n.title
        h.title.setTypeface(null, if (n.read) Typeface.NORMAL else Typeface.BOLD)
        h.message.text = HtmlCompat.fromHtml(n.message.orEmpty(), HtmlCompat.FROM_HTML_MODE_COMPACT)
        h.date.text = n.date
        h.dot.visibility = if (n.read) View.INVISIBLE else View.VISIBLE
        h.itemView.setOnClickListener { onClick(n) }
    }

    override fun getItemCount() = items.size

    fun clear() { items.clear(); notifyDataSetChanged() }

    fun addData(list: List<NotificationItem>) {
        val start = items.size
        items.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }
}
