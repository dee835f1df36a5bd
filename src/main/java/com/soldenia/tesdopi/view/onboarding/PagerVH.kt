/*
 * Plain view holder that keeps an onboarding page's inflated view.
 */
package com.soldenia.tesdopi.view.onboarding

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class PagerVH(itemView: View) : RecyclerView.ViewHolder(itemView) {}
