/*
 * Shows a course leaderboard: the top three entries go into fixed views and the rest fill a
 * RecyclerView, all driven by a LiveData list from MyCourseLeaderboardViewModel. Each time a list
 * arrives, the fragment also starts watching the current user and hands every user value back to
 * the view model. The view model compares that user with the list and may write to the
 * leaderboard, so the display and the stored data stay in step. Today's date is shown beside the
 * list.
 */
package com.soldenia.tesdopi.view.mycourse

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.helper.SkipLastDividerItemDecoration
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.UserLeaderboard
import com.google.firebase.Timestamp

class MyCourseLeaderboardFragment : Fragment() {

    companion object {

        @JvmStatic
        fun newInstance() = MyCourseLeaderboardFragment()
    }

    /**
     * Created in init() with ViewModelProvider(this), so it is scoped to this fragment and keeps
     * its Firestore listener across view re-creation.
     */
    internal lateinit var viewModel: MyCourseLeaderboardViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_my_course_leaderboard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init() runs here rather than in onCreateView because it uses requireView() and
        // viewLifecycleOwner, which are only ready once the view exists.
        init()
    }

    private fun init() {
        viewModel =
            ViewModelProvider(this).get(
                MyCourseLeaderboardViewModel::class.java
            )
        // The view model starts its query only when it has no list yet, and observing with
        // viewLifecycleOwner ends the subscription when this view is destroyed.
        viewModel.getUserLeaderboard()?.observe(viewLifecycleOwner, Observer { data ->
            data?.let {
                setUpLeaderboard(data)

                // Each leaderboard emission would otherwise add one more user observer, so earlier
                // ones are removed first and only a single user observer stays active.
                viewModel.getUser().removeObservers(viewLifecycleOwner)
                viewModel.getUser().observe(viewLifecycleOwner, Observer { user ->
                    if (user != null) {
                        // The user check runs only after a list has been bound, because the view
                        // model compares the user against that list.
                        viewModel.checkAndUpdateUserLeaderboardInfo(user)
                    }
                })
            }
        })

        val tvDate: TextView = requireView().findViewById(R.id.tvDate)
        val curDate = Timestamp.now()
        // Set once per view creation from the current time, so it is not refreshed while the
        // screen stays open.
        tvDate.text = NumberHelper.getTranslatedDateFromTimestamp(curDate, "dd MMMM yyyy")
    }

    /**
     * The list arrives sorted by coins, highest first. With 10 entries, ranks 1 to 3 go to the
     * fixed views and the remaining 7 go to the list. With fewer than 3 entries, nothing is bound.
     */
    internal fun setUpLeaderboard(data: List<UserLeaderboard>) {
        if (data.isNotEmpty()) {
            if (data.size >= 3) {
                setUpTopThree(data.take(3))
            }

            if (data.size >= 4) {
                setUpOthers(data.drop(3))
            }
        }
    }

    private fun setUpTopThree(data: List<UserLeaderboard>) {
        val first = data[0]
        val tvNameFirst = requireView().findViewById<TextView>(R.id.tvNameFirst)
        val tvCoinFirst = requireView().findViewById<TextView>(R.id.tvCoinFirst)
        val imgAvatarFirst = requireView().findViewById<ImageView>(R.id.imgAvatarFirst)
        val imgProfilePremiumFirst = requireView().findViewById<View>(R.id.imgProfilePremiumFirst)
        bindTopUser(first, tvNameFirst, tvCoinFirst, imgAvatarFirst, imgProfilePremiumFirst)

        val second = data[1]
        val tvNameSecond = requireView().findViewById<TextView>(R.id.tvNameSecond)
        val tvCoinSecond = requireView().findViewById<TextView>(R.id.tvCoinSecond)
        val imgAvatarSecond = requireView().findViewById<ImageView>(R.id.imgAvatarSecond)
        val imgProfilePremiumSecond = requireView().findViewById<View>(R.id.imgProfilePremiumSecond)
        bindTopUser(second, tvNameSecond, tvCoinSecond, imgAvatarSecond, imgProfilePremiumSecond)

        val third = data[2]
        val tvNameThird = requireView().findViewById<TextView>(R.id.tvNameThird)
        val tvCoinThird = requireView().findViewById<TextView>(R.id.tvCoinThird)
        val imgAvatarThird = requireView().findViewById<ImageView>(R.id.imgAvatarThird)
        val imgProfilePremiumThird = requireView().findViewById<View>(R.id.imgProfilePremiumThird)
        bindTopUser(third, tvNameThird, tvCoinThird, imgAvatarThird, imgProfilePremiumThird)
    }

    /**
     * Fills one podium slot. The bold style and the " (You)" suffix mark the entry the view model
     * flagged as the signed-in user.
     */
    private fun bindTopUser(
        data: UserLeaderboard,
        tvName: TextView,
        tvCoin: TextView,
        imgAvatar: ImageView,
        imgPremium: View
    ) {
        if (data.isUser) {
            TextViewCompat.setTextAppearance(tvName, R.style.NotoSans_BoldTextViewText)
            //need to append the username with (you)
            tvName.text = data.lastName + " " + data.firstName + " (You)"
        } else {
            TextViewCompat.setTextAppearance(tvName, R.style.NotoSans_RegularTextViewText)
            tvName.text = data.lastName + " " + data.firstName
        }
        tvCoin.text = data.totalCoin.toString()

        // Looks up a drawable whose resource name equals the avatar string. getIdentifier returns
        // 0 when no drawable has that name.
        val resID: Int = resources
            .getIdentifier(data.avatar, "drawable", requireActivity().packageName)
        imgAvatar.setImageResource(resID)

        Utils.ensureVisibility(imgPremium, data.isPremium)
    }

    private fun setUpOthers(data: List<UserLeaderboard>) {
        // On the first call, the layout manager, divider and adapter are created. Later calls only
        // hand the new list to the existing adapter, so the divider decoration is never added
        // twice.
        if (requireView().findViewById<RecyclerView>(R.id.rvLeaderboard).adapter != null) {
            requireView().findViewById<RecyclerView>(R.id.rvLeaderboard)
                .adapter
                .let { adapter ->
                    (adapter as MyCourseLeaderboardAdapter).updateList(data)
                }
        } else {
            requireView().findViewById<RecyclerView>(R.id.rvLeaderboard)
                .layoutManager = LinearLayoutManager(requireContext())
            requireView().findViewById<RecyclerView>(R.id.rvLeaderboard).addItemDecoration(
                SkipLastDividerItemDecoration(context, 1)
            )
            requireView().findViewById<RecyclerView>(R.id.rvLeaderboard).adapter =
                MyCourseLeaderboardAdapter(requireContext(), data)
        }
    }
}
