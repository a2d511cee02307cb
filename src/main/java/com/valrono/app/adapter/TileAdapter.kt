package com.valrono.app.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valrono.app.ProductDetailsActivity
import com.valrono.app.R
import com.valrono.app.utils.Ui

/**
 * One product tile. [section] is the small label a strip shows (e.g. "Bought before"); [bought]
 * marks items the user has bought.
 */
data class TileItem(
    val slug: String,
    val name: String,
    val image: String?,
    val section: String? = null,
    val bought: Boolean = false
)

/** Opens the product screen of [slug]. */
fun openProduct(v: View, slug: String) {
    v.context.startActivity(Intent(v.context, ProductDetailsActivity::class.java)
        .putExtra(ProductDetailsActivity.EXTRA_SLUG, slug))
}

/** Product tiles (item_tile): in a grid they fill their cell, in a row they keep a fixed width. */
class TileAdapter(private var items: List<TileItem>, private val grid: Boolean = false) :
    RecyclerView.Adapter<TileAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val img: ImageView = v.findViewById(R.id.tileImg)
        val name: TextView = v.findViewById(R.id.tileName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_tile, parent, false)
        v.layoutParams.width = if (grid) ViewGroup.LayoutParams.MATCH_PARENT else Ui.dp(parent.context, 104)
        return VH(v)
    }

    override fun onBindViewHolder(h: VH, position: Int) {
        val item = items[position]
        h.name.text = item.name
        Ui.loadImg(h.img, item.image)
        h.itemView.setOnClickListener { openProduct(it, item.slug) }
    }

    override fun getItemCount() = items.size

    fun set(list: List<TileItem>) { items = list; notifyDataSetChanged() }
}
