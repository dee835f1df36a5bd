// Stand-in for the kotlin-android-extensions synthetic views of layout fragment_my_course_lesson
// (the compiler plugin can't load): each is a findViewById of its id on a Fragment's view.
package kotlinx.android.synthetic.main.fragment_my_course_lesson

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R

val Fragment.tvLevel: TextView get() = requireView().findViewById<TextView>(R.id.tvLevel)
val Fragment.lStartLearning: View get() = requireView().findViewById<View>(R.id.lStartLearning)
val Fragment.rvRecentCourse: RecyclerView
    get() = requireView().findViewById<RecyclerView>(R.id.rvRecentCourse)
val Fragment.rvCourseBySubject: RecyclerView
    get() = requireView().findViewById<RecyclerView>(R.id.rvCourseBySubject)
