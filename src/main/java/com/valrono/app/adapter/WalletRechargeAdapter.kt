package com.valrono.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valrono.app.R
import com.valrono.app.api.RechargeItem

/** Rows of the recharge history (item_wallet_recharge). */
class WalletRechargeAdapter(private val items: MutableList<RechargeItem>) :
    RecyclerView.Adapter<WalletRechargeAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val method: TextView = v.findViewById(R.id.tvTitle)
        val date: TextView = v.findViewById(R.id.tvDate)
        val amount: TextView = v.findViewById(R.id.tvAmount)
        val status: TextView = v.findViewById(R.id.tvStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_wallet_recharge, parent, false))

    override fun onBindViewHolder(h: VH, position: Int) {
        val r = items[position]
        h.method.text = "${r.method} · #${r.id}"
        h.date.text = r.date
        h.amount.text = if (r.srcCurrency.isNullOrBlank()) r.amount else "${r.amount} ${r.srcCurrency}"
        h.status.text = r.approval
    }

    override fun getItemCount() = items.size

    fun setData(list: List<RechargeItem>) { items.clear(); items.addAll(list); notifyDataSetChanged() }

    fun addData(list: List<RechargeItem>) {
        val start = items.size
        items.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }
}
