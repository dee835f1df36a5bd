/*
 * Binds a list of diagnose courses into card rows of a RecyclerView, localizing each card's title
 * and subtitle from the course's translate map for the current LocaleHelper language. Each bind
 * also sets the card colour, the premium star, an optional pattern image loaded with Glide, and
 * the user's diagnose status, looked up in userMapDiagnose by course id. Cards whose comingSoon is
 * 0 pass a tap to the DiagnosticCourseListener with the section's courseId, and other cards show
 * the coming-soon overlay instead.
 */
package com.soldenia.tesdopi.view.diagnose

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.DiagnoseCourse
import com.soldenia.tesdopi.model.UserSectionDiagnose

/**
 * Takes the course list and the user's per-course diagnose data as fixed inputs; rows follow
 * courseList order, and userMapDiagnose is keyed by each course's id.
 */
class DiagnoseCourseAdapter(
    val context: Context,
    private val courseList: List<DiagnoseCourse>,
    private val userMapDiagnose: Map<String, UserSectionDiagnose>,
    val listener: DiagnosticCourseListener,
    ) : RecyclerView.Adapter<DiagnoseCourseAdapter.ViewHolder>() {

    /**
     * Looks up the views of an item_course row once per inflated row; every view except the card
     * is searched inside the card, so each must be a descendant of the card in the layout.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card: CardView = itemView.findViewById(R.id.cardView)
        val subtitle: AppCompatTextView = card.findViewById(R.id.textCardSubtitle)
        val title: TextView = card.findViewById(R.id.textCardTitle)
        val pattern: AppCompatImageView = card.findViewById(R.id.imagePattern)
        val premium: AppCompatImageView = card.findViewById(R.id.imagePremium)
        val progress: ProgressBar = card.findViewById(R.id.progressBar)
        val comingSoon: FrameLayout = card.findViewById(R.id.layoutComingSoon)
        val pencil: ImageView = card.findViewById(R.id.imagePencil)
        val scoreLayout: LinearLayout = card.findViewById(R.id.layoutScore)
        val scoreText: TextView = card.findViewById(R.id.textScore)
    }

    interface DiagnosticCourseListener {
        fun onItemClickListener(courseId: String)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiagnoseCourseAdapter.ViewHolder {
        // Inflates against the parent so the row gets its layout params, but does not attach it,
        // since RecyclerView adds the view itself.
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_course, parent, false))
    }

    override fun onBindViewHolder(holder: DiagnoseCourseAdapter.ViewHolder, position: Int) {
        val localeHelper = LocaleHelper.getInstance()
        val subtitle = courseList[position].translate[localeHelper.language]?.get("subtitle").toString()
        val title = courseList[position].translate[localeHelper.language]?.get("title").toString()
        // Update title dan subtite course level agar sesuai dengan bahasa translasi
        courseList[position].section?.courseTitle = title
        // Writing back into the section means the model object itself carries the localized title
        // and level once its row has been bound.
        courseList[position].section?.courseLevel = subtitle

        // Set item card
        holder.subtitle.text = subtitle
        holder.title.text = title
        // The course colour must be a string that Color.parseColor accepts, such as "#RRGGBB"; any
        // other value throws when the row binds.
        holder.card.setCardBackgroundColor(Color.parseColor(courseList[position].color))

        // Cek apakah ada bintang nya
        if (courseList[position].isPremium && courseList[position].comingSoon == 0){
            // The star shows only for premium courses that are already released; a premium course
            // with comingSoon set to 1 keeps it hidden.
            Utils.ensureVisibility(holder.premium, true)
        } else {
            Utils.ensureVisibility(holder.premium, false)
        }

        // Cek apakah ada background
        val iconPath = Utils.getIconPath(context, courseList[position].icon, courseList[position].iconType)
        // The pattern image loads only when an icon path was resolved and the course asks for it;
        // a failed load falls back to the course placeholder drawable.
        if (iconPath.isNotEmpty() && courseList[position].isNeedPlaceholder()){
            Glide.with(context).load(iconPath)
                .error(R.drawable.ic_course_placeholder)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.pattern)
        } else {
            // Clearing cancels any Glide request still tied to this recycled view, so an image
            // meant for an earlier row cannot land here after the drawable is emptied.
            Glide.with(context).clear(holder.pattern)
            holder.pattern.setImageDrawable(null)
        }

        /* Cocokan diagnosticSection milik user, lalu tampilkan
        status diagnostic section.
        P = pencil Button, S = Score Button
        Belum ada skor = P tampil, S disembunyikan
        Sudah ada skor = P disembunyikan, S tampil
        Tidak ada data user = P dan S disembunyikan
        */
        if (userMapDiagnose.containsKey(courseList[position].id)){
            val userSection = userMapDiagnose[courseList[position].id]

            // A missing user section or a missing score list counts as zero scores, which selects
            // the pencil state.
            val size = userSection?.diagnoseScore?.size ?: 0
            if (size > 0){
                // Shows the last score over the section's total; for example, a last score of 7
                // with 10 diagnose items reads "7/10".
                holder.scoreText.text = "${userMapDiagnose[courseList[position].id]?.lastDiagnoseScore}/${courseList[position].section?.totalDiagnose}"
                Utils.ensureVisibility(holder.pencil, false)
                Utils.ensureVisibility(holder.scoreLayout, true)
            } else {
                Utils.ensureVisibility(holder.pencil, true)
                Utils.ensureVisibility(holder.scoreLayout, false)
            }
        } else {
            Utils.ensureVisibility(holder.pencil, false)
            Utils.ensureVisibility(holder.scoreLayout, false)
        }

        // The progress bar stays hidden on every diagnose card, whatever the data.
        holder.progress.visibility = View.INVISIBLE

        // cek apakah status comingSoon
        if (courseList[position].comingSoon == 0){
            holder.comingSoon.visibility = View.GONE
            holder.card.setOnClickListener {
                // A course without a section reports an empty course id to the listener.
                val courseId = courseList[position].section?.courseId ?: ""
                listener.onItemClickListener(
                    courseId
                )
            }
        } else {
            holder.comingSoon.visibility = View.VISIBLE
            holder.card.isClickable = false
        }
    }

    override fun getItemCount(): Int = courseList.size
}
