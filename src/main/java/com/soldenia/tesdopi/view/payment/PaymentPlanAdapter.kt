/*
 * Binds a list of payment plans into selectable cards and lets at most one card be selected at a
 * time. Each card shows the plan's title, subtitle, description and optional discount for the
 * current language. The selection lives in the adapter: the selected position, that card's views
 * and the plan's own color, which is restored when the card is deselected. Each tap updates these
 * fields and the previously selected card's views. It then reports to PaymentPlanListener the
 * position, whether a plan is now selected, its price amount and a currency label.
 */
package com.soldenia.tesdopi.view.payment

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.PaymentPlan

class PaymentPlanAdapter(
    val context: Context,
    private val plans: List<PaymentPlan>,
    private val listener: PaymentPlanListener) : RecyclerView.Adapter<PaymentPlanAdapter.ViewHolder>() {

    /**
     * Selection is tracked by the selected plan's position, and the selected card's own views are
     * held while they are bound to that plan. At most one card is selected.
     */
    private var lastPosition = RecyclerView.NO_POSITION
    private var lastCardView: CardView? = null
    private var lastFrameLayout: FrameLayout? = null
    private var lastImageCorrect: ImageView? = null
    /**
     * Color string of the selected plan, used to repaint its card when it is deselected or another
     * card is tapped; only a tap sets it.
     */
    private var lastColor: String? = null

    interface PaymentPlanListener {
        /**
         * hasSelect is true when the tap selected the plan and false when it deselected it; price
         * is the plan's amount and currency is the label chosen in onBindViewHolder.
         */
        fun onItemClick(position: Int, hasSelect: Boolean, price: Float, currency: String)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val rootView = inflater.inflate(R.layout.item_payment_plan, parent, false)
        return ViewHolder(rootView)
    }

    override fun getItemCount(): Int {
        return plans.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val localeHelper = LocaleHelper.getInstance()
        // Any currency value other than exactly "usd", including different casing, gets the second
        // label.
        val currency = if (plans[position].price.currency == "usd") {
            "ដុល្លា"
        } else "រៀល"
        // The translate map is keyed by the current language; a missing entry makes translation
        // null, so title and subtitle fall back to empty text and description and discount to
        // null.
        val translation = plans[position].translate[localeHelper.getLanguage()] as HashMap<String, String>?
        val description = translation?.get("description")
        val discount = translation?.get("discount")
        val subtitle = translation?.get("subtitle") ?: ""
        val title = translation?.get("title") ?: ""

        holder.subtitle.text = subtitle
        holder.title.text = title
        // A null or empty description clears the text.
        if (!description.isNullOrEmpty()){
            holder.description.text = description
        } else {
            holder.description.text = ""
        }

        // The discount badge is shown only when the translation has a non-empty discount.
        if (discount.isNullOrEmpty()) {
            Utils.ensureVisibility(holder.cardDiscount, false)
        } else {
            Utils.ensureVisibility(holder.cardDiscount, true)
            holder.discount.text = discount
        }

        // Every bind first paints the plan's own color, which Color.parseColor must accept, such
        // as "#RRGGBB", or it throws IllegalArgumentException; the selected position then
        // overrides it.
        holder.card.setCardBackgroundColor(Color.parseColor(plans[position].color))
        // Rebinding the selected position captures its views again, because RecyclerView may hand
        // the plan a different holder after scrolling.
        if (position == lastPosition) {
            holder.card.setCardBackgroundColor(Color.parseColor(context.getString(R.color.robins_egg_blue)))
            lastCardView = holder.card
            lastFrameLayout = holder.frameLayout
            lastImageCorrect = holder.imageCorrect
        } else if (lastFrameLayout == holder.frameLayout) {
            lastCardView = null
            lastFrameLayout = null
            lastImageCorrect = null
        }
        Utils.ensureVisibility(holder.frameLayout, position == lastPosition)
        Utils.ensureVisibility(holder.imageCorrect, position == lastPosition)

        // The listener keeps this bind's position, and the tap decides between deselect and select
        // by checking whether this holder's frame is the stored one.
        holder.card.setOnClickListener {
            // Tapping the currently selected plan again deselects it
            if (lastFrameLayout == holder.frameLayout) {
                holder.card.setCardBackgroundColor(Color.parseColor(lastColor))
                Utils.ensureVisibility(holder.frameLayout, false)
                Utils.ensureVisibility(holder.imageCorrect, false)

                lastCardView = null
                lastFrameLayout = null
                lastImageCorrect = null
                lastColor = null
                lastPosition = RecyclerView.NO_POSITION

                listener.onItemClick(position, false, plans[position].price.amount, currency)
            } else {
                // Repaints the previous card in its plan color and hides its frame and check image
                // before this card is marked.
                if (lastFrameLayout != null) {
                    lastCardView?.setCardBackgroundColor(Color.parseColor(lastColor))
                    Utils.ensureVisibility(lastFrameLayout!!, false)
                    Utils.ensureVisibility(lastImageCorrect!!, false)
                }

                holder.card.setCardBackgroundColor(Color.parseColor(context.getString(R.color.robins_egg_blue)))
                Utils.ensureVisibility(holder.frameLayout, true)
                Utils.ensureVisibility(holder.imageCorrect, true)

                lastCardView = holder.card
                lastFrameLayout = holder.frameLayout
                lastImageCorrect = holder.imageCorrect
                // Stored so that this card's own color can be put back later.
                lastColor = plans[position].color
                lastPosition = position

                listener.onItemClick(position, true, plans[position].price.amount, currency)
            }
        }
    }

    /**
     * Reads the list directly, so an out-of-range position throws as List.get does.
     */
    fun getPaymentPlan(position: Int): PaymentPlan {
        return plans[position]
    }

    /**
     * Looks up each child view once per holder; the !! makes a layout that lacks any of these ids
     * fail when the holder is created rather than when it is bound.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card = itemView.findViewById<CardView>(R.id.card)!!
        val discount = itemView.findViewById<TextView>(R.id.textDiscount)!!
        val cardDiscount = itemView.findViewById<CardView>(R.id.cardDiscount)!!
        val description = itemView.findViewById<TextView>(R.id.textDescription)!!
        val frameLayout = itemView.findViewById<FrameLayout>(R.id.frame)!!
        val imageCorrect = itemView.findViewById<ImageView>(R.id.imageCorrect)!!
        val subtitle = itemView.findViewById<TextView>(R.id.textSubtitle)!!
        val title = itemView.findViewById<TextView>(R.id.textTitle)!!
    }
}
