/*
 * Shows a question's answer options as selectable cards in a RecyclerView and, once the answer is
 * checked, marks which card was right. Each option is a JSON item whose fields are read by turning
 * it into JSON with Gson and unwrapping the "nameValuePairs" object, down to a per-language title.
 * A tap highlights one card, clears the last highlight, and reports the index and its isCorrect
 * flag to the listener. checkAnswer then rebinds every row so selfCheck can show the check mark,
 * cross or dimming overlay and drop the click handlers. Selection state lives in adapter fields,
 * so it survives row recycling.
 */
package com.soldenia.tesdopi.view.review

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.katex.KatexView
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.QuestionHelper
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

class ReviewCardPracticeOptionLearnAdapter(
    private val context: Context,
    private val optionItems: JSONArray,
    private val listener: PracticeActionListener
) :

    RecyclerView.Adapter<ReviewCardPracticeOptionLearnAdapter.CardHolder>() {

    /**
     * The frame currently drawn as selected, so the next tap can reset its background; it is null
     * until a card is chosen or rebound as chosen.
     */
    private var cardLayout: FrameLayout? = null
    /**
     * Index of the tapped option, -1 while none; onBindViewHolder and selfCheck compare every row
     * against it.
     */
    private var chosenAnswer = -1
    private var isCorrect = false
    /**
     * Stays true once checkAnswer runs, so every later bind goes through selfCheck.
     */
    private var hasCheckedAnswer = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder {
        val v: View =
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_practice_option,
                parent,
                false
            )
        return CardHolder(v)
    }


    override fun getItemCount(): Int {
        return optionItems.length()
    }

    /**
     * Holders are reused, so each bind resets the background and hides the check, cross and
     * overlay views before selfCheck may show them again.
     */
    override fun onBindViewHolder(holder: CardHolder, position: Int) {
        val item = optionItems[position]
        holder.bindCard(item, position)
        val frame = holder.itemView.findViewById<FrameLayout>(R.id.frameLayout)
        frame.background = ContextCompat.getDrawable(
            context,
            if (position == chosenAnswer) R.drawable.bg_card_view_option_selected else R.drawable.bg_card_view_option
        )
        // After a rebind the chosen row's frame can be a different view, so cardLayout is pointed
        // at it to keep the next tap's reset working.
        if (position == chosenAnswer) cardLayout = frame
        holder.itemView.findViewById<ImageView>(R.id.imageCorrect).visibility = View.GONE
        holder.itemView.findViewById<ImageView>(R.id.imageIncorrect).visibility = View.GONE
        holder.itemView.findViewById<FrameLayout>(R.id.disableLayout).visibility = View.GONE


        // Listeners are attached before selfCheck so that, after checking, selfCheck's
        // setOnClickListener(null) wins and the rows stop reacting.
        applyClickEvents(holder, position)

        if (hasCheckedAnswer) selfCheck(holder, position)

    }

    private fun applyClickEvents(holder: CardHolder, position: Int) {
        // The listener captures the position from this bind; a rebind replaces it, so the index
        // matches the row.
        holder.itemView.findViewById<FrameLayout>(R.id.frameLayout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                val item = optionItems[position]
                val itemName =
                    JSONObject(Gson().toJson(item)).getJSONObject("nameValuePairs")
                val card = v.findViewById<FrameLayout>(R.id.frameLayout)

                // The old highlight is reset before cardLayout moves, so at most one tracked card
                // looks selected.
                if (cardLayout != null)
                    cardLayout
                        ?.background =
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.bg_card_view_option
                        )
                cardLayout = card
                holder.itemView.findViewById<FrameLayout>(R.id.frameLayout).background =
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.bg_card_view_option_selected
                    )

                chosenAnswer = position

                // The flag comes from the option the user tapped; getBoolean throws if the option
                // has no isCorrect field.
                listener.onOptionClicked(
                    position,
                    itemName.getBoolean("isCorrect"),
                )

                isCorrect = itemName.getBoolean("isCorrect")
            }
        })
    }

    /**
     * notifyDataSetChanged rebinds every row, and with the flag set each bind ends in selfCheck.
     */
    fun checkAnswer() {
        hasCheckedAnswer = true
        notifyDataSetChanged()
    }

    /**
     * Scans all options and keeps the last one flagged isCorrect, so with flagged options at 1 and
     * 3 it returns 3; with none it returns -1 and no row gets the check mark.
     */
    private fun correctPosition(): Int {
        var correctPos = -1

        optionItems.let {
            for (i in 0 until it.length()) {
                val item = optionItems[i]
                val itemName =
                    JSONObject(Gson().toJson(item)).getJSONObject(
                        "nameValuePairs"
                    )
                if (itemName.getBoolean("isCorrect")) correctPos = i
            }
        }
        return correctPos
    }

    /**
     * Example with four options, correct at 2 and chosen 0: row 2 shows the check and is raised to
     * elevation 8, row 0 shows the cross and overlay, and rows 1 and 3 get the overlay at
     * elevation 4. correctPosition is recomputed for each row bound.
     */
    private fun selfCheck(holder: CardHolder, position: Int) {
        holder.itemView.findViewById<FrameLayout>(R.id.frameLayout)
            .setOnClickListener(null)

        // The item view is cast to CardView in two branches, so the inflated layout's root must be
        // a CardView.
        if (position == correctPosition()) {
            holder.itemView.findViewById<ImageView>(R.id.imageCorrect)
                .visibility = View.VISIBLE
            holder.itemView.findViewById<FrameLayout>(R.id.frameLayout)
                .isClickable =
                false
            (holder.itemView as CardView).cardElevation = 8f
        } else if (position == chosenAnswer) {
            holder.itemView.findViewById<ImageView>(R.id.imageIncorrect)
                .visibility = View.VISIBLE
            holder.itemView.findViewById<FrameLayout>(R.id.disableLayout)
                .visibility = View.VISIBLE
            isCorrect = false
        } else {
            holder.itemView.findViewById<FrameLayout>(R.id.disableLayout)
                .visibility = View.VISIBLE
            (holder.itemView as CardView).cardElevation = 4f
            holder.itemView.findViewById<FrameLayout>(R.id.frameLayout)
                .isClickable =
                false
        }
    }

    /**
     * Views start hidden when the holder is created; onBindViewHolder hides them again on every
     * bind.
     */
    inner class CardHolder(item: View) :
        RecyclerView.ViewHolder(item) {
        val locale = LocaleHelper.getInstance()

        /**
         * The label is 1-based (position 0 gives the first label) and formatted for the current
         * language. The answer text is translate.<language>.title, each level unwrapped from its
         * "nameValuePairs" object, and getJSONObject throws JSONException if the language or title
         * is absent.
         */
        fun bindCard(item: Any, position: Int) {
            val itemName =
                JSONObject(Gson().toJson(item)).getJSONObject(
                    "nameValuePairs"
                )

            itemView.findViewById<TextView>(R.id.textOption).text =
                QuestionHelper.getOptionIndexWithDot(position + 1, locale.language)
            itemView.findViewById<KatexView>(R.id.textOptionAnswer).text =
                itemName.getJSONObject("translate")
                    .getJSONObject("nameValuePairs")
                    .getJSONObject(locale.language)
                    .getJSONObject("nameValuePairs")
                    .getString("title")
        }

        init {

            if (itemView.findViewById<ImageView>(R.id.imageCorrect).visibility != View.GONE) {
                itemView.findViewById<ImageView>(R.id.imageCorrect).visibility =
                    View.GONE

            }
            if (itemView.findViewById<ImageView>(R.id.imageIncorrect).visibility != View.GONE) {
                itemView.findViewById<ImageView>(R.id.imageIncorrect).visibility =
                    View.GONE
            }
            if (itemView.findViewById<FrameLayout>(R.id.disableLayout).visibility != View.GONE) {
                itemView.findViewById<FrameLayout>(R.id.disableLayout).visibility =
                    View.GONE

            }

        }

    }

    /**
     * Called on each tap, including repeated taps on the same card.
     */
    interface PracticeActionListener {
        fun onOptionClicked(position: Int, isCorrect: Boolean)
    }

}
