package com.valrono.app

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Small test helpers of the money, support and notification tests. */
object Mh {
    /** Binds adapter row [i] into a fresh holder, so any row can be read or clicked without scrolling. */
    fun RecyclerView.row(i: Int): View {
        val a = adapter!!
        val holder = a.createViewHolder(this, a.getItemViewType(i))
        a.bindViewHolder(holder, i)
        return holder.itemView
    }

    /** The text of view [id] in every row of the list. */
    fun RecyclerView.texts(id: Int): List<String> = (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(id).text.toString() }

    /** Runs the main looper until [get] gives a value, and returns it. */
    fun <T : Any> untilValue(what: String, get: () -> T?): T {
        var v: T? = null
        Shop.until(what) { v = get(); v != null }
        return v!!
    }

}
