/*
 * Shows a list of order cards and handles their taps. Each bind formats the amount with a currency
 * code read once from shared preferences, styles the status pill, loads the product image with
 * Glide, and wires the copy, code-dialog and details actions. Card taps pass the order id to the
 * caller's callback, while the code button opens the dialog built in showCodeDialog. The backing
 * list is changed only through addData and clearData, which send the matching change
 * notifications.
 */
package com.valrono.app.adapter

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.valrono.app.R
import com.valrono.app.api.OrderItem
import com.valrono.app.utils.Config
import com.bumptech.glide.Glide
import java.util.Locale

class OrderAdapter(
    private val context: Context,
    private var orders: MutableList<OrderItem>,
    private val onDetailsClick: (String) -> Unit 
) : RecyclerView.Adapter<OrderAdapter.OrderViewHolder>() {

    /**
     * Read once when the adapter is built, so a currency saved later only shows in a new adapter;
     * a missing key falls back to BDT.
     */
    private val currencyCode: String = context.getSharedPreferences("BinzoUICache", Context.MODE_PRIVATE)
        .getString("cached_currency_code", "BDT") ?: "BDT"

    class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardContainer: View = itemView.findViewById(R.id.cardContainer)
        val tvOrderId: TextView = itemView.findViewById(R.id.tvOrderId)
        val btnCopyOrderId: ImageView = itemView.findViewById(R.id.btnCopyOrderId) // 🔴 Copy Btn Init
        val tvDate: TextView = itemView.findViewById(R.id.tvDate)
        val tvAmount: TextView = itemView.findViewById(R.id.tvAmount)
        val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)

        val tvProductName: TextView = itemView.findViewById(R.id.tvProductName)
        val tvVariant: TextView = itemView.findViewById(R.id.tvVariant)
        val tvQty: TextView = itemView.findViewById(R.id.tvQty)
        val imgProduct: ImageView = itemView.findViewById(R.id.imgProduct)
        val btnViewCode: TextView = itemView.findViewById(R.id.btnViewCode)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_order_card, parent, false)
        return OrderViewHolder(view)
    }

    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        val order = orders[position]

        // Data Binding
        holder.tvOrderId.text = order.id
        holder.tvDate.text = order.date
        
        // An amount that does not parse shows as zero, and Locale.US keeps a dot separator, so
        // "12.5" becomes "BDT 12.50" with the default currency.
        val amount = order.amount.toDoubleOrNull() ?: 0.0
        holder.tvAmount.text = "$currencyCode ${String.format(Locale.US, "%.2f", amount)}"

        holder.tvProductName.text = order.productName
        // A null variant is set to empty text so a recycled row does not keep the previous order's
        // variant.
        holder.tvVariant.text = order.variantName ?: ""
        holder.tvQty.text = "Qty ${order.quantity}"

        // 🔴 Copy to Clipboard Logic 🔴
        holder.btnCopyOrderId.setOnClickListener {
            // Each bind replaces this listener, so the copied id is the one the card currently
            // shows.
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Order ID", order.id)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, "Order ID Copied!", Toast.LENGTH_SHORT).show()
        }

        // Status UI Logic
        val displayStatus = if (order.status.isNullOrEmpty()) "Pending" else order.status
        holder.tvStatus.text = displayStatus

        // Checks run in order: only an exact, case-insensitive "Completed" gets the ok style, any
        // status containing Refund or Cancel, such as "REFUNDED", gets the danger style, and
        // anything else, including "Partially Completed", gets the accent style. Every branch sets
        // both background and text colour, so recycled rows never keep another status's look.
        when {
            displayStatus.equals("Completed", ignoreCase = true) -> {
                holder.tvStatus.setBackgroundResource(R.drawable.bz_bg_ok_pill)
                holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.bz_ok))
            }
            displayStatus.contains("Refund", ignoreCase = true) || displayStatus.contains("Cancel", ignoreCase = true) -> {
                holder.tvStatus.setBackgroundResource(R.drawable.bz_bg_danger_pill)
                holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.bz_danger))
            }
            else -> {
                // Pending/Processing status
                holder.tvStatus.setBackgroundResource(R.drawable.bz_bg_soft_pill)
                holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.bz_accent))
            }
        }

        // Image Loading
        if (!order.image.isNullOrEmpty()) {
            // Relative paths go through Config.img, with a null result turned into an empty
            // string; values starting with http, which covers https, are used as given.
            val imgUrl = if (order.image.startsWith("http")) order.image else Config.img(order.image) ?: ""
            Glide.with(context).load(imgUrl).placeholder(R.color.bz_shimmer).into(holder.imgProduct)
        } else {
            // Setting the shimmer colour directly replaces any image a recycled row showed for an
            // earlier order.
            holder.imgProduct.setImageResource(R.color.bz_shimmer)
        }

        // View Code Button Logic
        if (!order.codes.isNullOrEmpty()) {
            // Visibility is set in both branches because holders are reused; the dialog receives
            // this order's whole codes string as one text.
            holder.btnViewCode.visibility = View.VISIBLE
            holder.btnViewCode.setOnClickListener {
                showCodeDialog(order.codes)
            }
        } else {
            holder.btnViewCode.visibility = View.GONE
        }

        // Card Click -> Go to Order Details
        holder.cardContainer.setOnClickListener {
            onDetailsClick(order.id)
        }
    }

    // --- PREMIUM DIALOG METHOD ---
    private fun showCodeDialog(code: String) {
        // A new untitled dialog is built on each tap; the transparent window background lets the
        // layout's own shape show, and MATCH_PARENT stretches it to full width.
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_premium_code)

        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.setCancelable(true)

        val tvTitle = dialog.findViewById<TextView>(R.id.dialogTitle)
        val tvContent = dialog.findViewById<TextView>(R.id.dialogContent)
        val btnClose = dialog.findViewById<Button>(R.id.btnCloseDialog)
        val btnCopy = dialog.findViewById<Button>(R.id.btnCopyDialog)

        tvTitle.text = "Your Voucher Code"
        tvContent.text = code

        btnClose.setOnClickListener { dialog.dismiss() }

        btnCopy.setOnClickListener {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Copied Code", code)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, "Code Copied Successfully! 🎉", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }

        dialog.show()
    }

    override fun getItemCount() = orders.size

    fun addData(newOrders: List<OrderItem>) {
        // Insertion starts at the old size: with 10 orders and 5 new ones, rows 10 to 14 are
        // announced and existing rows are not rebound.
        val startPos = orders.size
        orders.addAll(newOrders)
        notifyItemRangeInserted(startPos, newOrders.size)
    }

    fun clearData() {
        orders.clear()
        notifyDataSetChanged()
    }
}
