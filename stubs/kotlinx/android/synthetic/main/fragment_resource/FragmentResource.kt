// Stand-in for the kotlin-android-extensions synthetic views of layout fragment_resource
// (the compiler plugin can't load): each is a findViewById of its id on a Fragment's view.
package kotlinx.android.synthetic.main.fragment_resource

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R

val Fragment.recyclerViewResource: RecyclerView
    get() = requireView().findViewById<RecyclerView>(R.id.recyclerViewResource)
