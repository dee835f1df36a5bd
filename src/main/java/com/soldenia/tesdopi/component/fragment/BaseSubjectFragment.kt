/*
 * Shows a collapsing, colored toolbar above a list of subjects, leaving the colors, icon, title,
 * list layout, query filter and click handling to subclasses. Inflating the view first calls
 * setUpSubjects, which observes the user from SubjectViewModel. Each user emission turns the role
 * into a QueryFilter, pushes it to the view model and subscribes again to the subject list. Each
 * subject list either shows the no-internet layout when empty or builds a fresh SubjectAdapter,
 * which reports clicks back through onItemClick to onSubjectClick. The toolbar is styled once the
 * view exists, in onViewCreated.
 */
package com.soldenia.tesdopi.component.fragment

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.core.widget.NestedScrollView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.adapter.SubjectAdapter
import com.soldenia.tesdopi.component.viewmodel.SubjectViewModel
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.model.SubjectDetail
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import kotlin.reflect.KProperty1

/**
 * Subclasses supply every abstract member, and the fragment itself is the listener handed to each
 * SubjectAdapter it builds.
 */
abstract class BaseSubjectFragment : Fragment(), SubjectAdapter.SubjectAdapterListener {

    /**
     * Assigned in setUpSubjects during onCreateView; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var viewModel: SubjectViewModel

    /**
     * Drawable for the two decorative ovals, which are tinted with toolbarOvalColor, while the two
     * icon views show toolbarIcon tinted with toolbarColor.
     */
    private val toolbarOval = R.drawable.ic_oval

    abstract val toolbarTitle: String

    abstract val toolbarIcon: Int

    /**
     * Parsed with Color.parseColor, so it must be a form that method accepts, such as "#RRGGBB";
     * any other string throws IllegalArgumentException while the toolbar is styled.
     */
    abstract val toolbarColor: String

    abstract val toolbarOvalColor: String

    abstract val childCountSuffix: String

    abstract val childCountFieldName: KProperty1<SubjectDetail, Int>?

    abstract val layoutManager: LinearLayoutManager

    /**
     * Item layout resource passed unchanged, with useImageAsIcon, to every SubjectAdapter.
     */
    abstract val subjectLayout: Int

    abstract val useImageAsIcon: Boolean

    /**
     * Returning null makes setUpSubjects fall back to a default QueryFilter().
     */
    abstract fun setFilter(role: Int): QueryFilter?

    abstract fun onSubjectClick(
        title: String, subjectId: String, userLevelId: String, userRole: Int
    )

    /**
     * setUpSubjects runs before the layout is inflated, so here it only registers observers; their
     * callbacks, which call requireView, are delivered once the view lifecycle has started.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        setUpSubjects()

        return inflater.inflate(
            R.layout.fragment_subject, container, false
        )
    }

    /**
     * Toolbar styling waits until now because requireView only returns the view after onCreateView
     * has returned it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setUpToolbar()
    }

    override fun onItemClick(title: String, subjectId: String, userLevelId: String, userRole: Int) {
        onSubjectClick(title, subjectId, userLevelId, userRole)
    }

    private fun setUpToolbar() {
        // ===========================
        // Collapsing Toolbar
        // ===========================
        requireView().findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout)
            .setContentScrimColor(Color.parseColor(toolbarColor))

        // ===========================
        // Toolbar Background
        // ===========================

        // Set background color
        requireView().findViewById<ConstraintLayout>(R.id.constraintLayout)
            .setBackgroundColor(Color.parseColor(toolbarColor))

        // Set decoration oval color
        requireView().findViewById<AppCompatImageView>(R.id.toolbarOvalOne)
            .setImageTintList(ColorStateList.valueOf(Color.parseColor(toolbarOvalColor)))
        requireView().findViewById<AppCompatImageView>(R.id.toolbarOvalTwo)
            .setImageTintList(ColorStateList.valueOf(Color.parseColor(toolbarOvalColor)))
        requireView().findViewById<AppCompatImageView>(R.id.toolbarOvalOneIcon)
            .setImageTintList(ColorStateList.valueOf(Color.parseColor(toolbarColor)))
        requireView().findViewById<AppCompatImageView>(R.id.toolbarOvalTwoIcon)
            .setImageTintList(ColorStateList.valueOf(Color.parseColor(toolbarColor)))

        // Set decoration icon or oval
        requireView().findViewById<AppCompatImageView>(R.id.toolbarOvalOne).setImageResource(toolbarOval)
        requireView().findViewById<AppCompatImageView>(R.id.toolbarOvalTwo).setImageResource(toolbarOval)
        requireView().findViewById<AppCompatImageView>(R.id.toolbarOvalOneIcon).setImageResource(toolbarIcon)
        requireView().findViewById<AppCompatImageView>(R.id.toolbarOvalTwoIcon).setImageResource(toolbarIcon)

        // ===========================
        // Toolbar
        // ===========================
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).title = toolbarTitle
        // The navigation icon pops the current destination off the NavController back stack.
        requireView().findViewById<MaterialToolbar>(R.id.toolbar)
            .setNavigationOnClickListener { it.findNavController().navigateUp() }
    }

    private fun setUpSubjects() {
        // Init ViewModel
        viewModel = ViewModelProvider(this).get(SubjectViewModel::class.java)

        // Init User Observer
        viewModel.getUser().observe(viewLifecycleOwner) { user ->
            // Get User
            val levelId = user.levelId
            // The role feeds both the query filter and the adapter, while levelId goes only to the
            // adapter.
            val role = user.role

            // Set Filter
            viewModel.setFilter(setFilter(role) ?: QueryFilter())

            // Init Subject Observer
            viewModel.getSubjects().removeObservers(viewLifecycleOwner)
            // The previous subject observers were removed just above, so each new user emission
            // replaces the subscription instead of stacking another one that would rebuild the
            // adapter again.
            viewModel.getSubjects().observe(viewLifecycleOwner) { subjectList ->
                if (subjectList.isEmpty()) {
                    // Hide subject list
                    Utils.ensureVisibility(
                        requireView().findViewById<NestedScrollView>(R.id.nestedScrollView), false
                    )
                    // Show no internet layout
                    Utils.ensureVisibility(
                        requireView().findViewById<View>(R.id.no_internet_layout), true
                    )
                } else {
                    // Hide no internet layout
                    Utils.ensureVisibility(
                        requireView().findViewById<View>(R.id.no_internet_layout), false
                    )
                    // Show subject list
                    Utils.ensureVisibility(
                        requireView().findViewById<NestedScrollView>(R.id.nestedScrollView), true
                    )

                    // Init RecyclerView
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewSubject)
                        .also { recyclerView ->
                            recyclerView.layoutManager = layoutManager
                            // A new adapter is built for every non-empty list, carrying the
                            // levelId and role captured from the enclosing user emission.
                            recyclerView.adapter = SubjectAdapter(
                                requireContext(),
                                subjectList,
                                levelId,
                                role,
                                this,
                                subjectLayout,
                                useImageAsIcon
                            )
                        }
                }
            }
        }
    }
}
