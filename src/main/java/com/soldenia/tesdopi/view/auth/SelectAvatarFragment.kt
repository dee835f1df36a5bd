/*
 * Shows six avatar drawables in a carousel and sends the chosen drawable's resource entry name to
 * the register screen as a navigation argument. The carousel's page listener keeps `positions` in
 * step with the selected page, and the confirm button reads that value as an index into
 * `imageItems`. An `isRegister` extra on the host activity's intent marks this screen as the start
 * destination, and in that case the back button is hidden. The back button is also pushed down
 * below the status bar.
 */
package com.soldenia.tesdopi.view.auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.viewpager.widget.ViewPager
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.carouselpicker.CarouselPicker
import com.soldenia.tesdopi.helper.StatusBarHeight

class SelectAvatarFragment : Fragment(), View.OnClickListener {
    /**
     * Item order matches the carousel page order, which is why `positions` can index into this
     * list.
     */
    private val imageItems = ArrayList<CarouselPicker.PickerItem>()
    /**
     * ViewPager does not call onPageSelected for its first page, so this stays 0 until the user
     * swipes, and confirming without swiping picks avatar_type_one.
     */
    var positions: Int = 0
    private var isStartDestination: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_select_avatar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.window?.apply {
            // Keeps the soft keyboard hidden while the carousel is shown.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        }
        val intentData = requireActivity().intent

        // If the extra is missing, this defaults to false and the back button stays visible.
        isStartDestination = intentData.getBooleanExtra("isRegister", false)

        requireView().findViewById<AppCompatButton>(R.id.btnSelectedAvatar).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.btnBack).setOnClickListener(this)

        handleCarousel()
        handleBackPress(isStartDestination)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnBack -> {
                findNavController().navigateUp()
            }
            R.id.btnSelectedAvatar->{
                // Converts the drawable id to its entry name; for example, page 2 gives
                // "avatar_type_three". The register screen receives that name string, not the
                // numeric id.
                val avatarName = resources.getResourceEntryName(imageItems[positions].drawable)
                val action = SelectAvatarFragmentDirections.actionSelectAvatarFragmentToRegisterFragment(avatarName)
                findNavController().navigate(action)
            }
        }
    }

    private fun handleCarousel(){
        // The list is a field and outlives the view, and this runs on every onViewCreated.
        // Clearing it first stops the six items from being added twice after back navigation.
        imageItems.clear()
        imageItems.add(CarouselPicker.DrawableItem(R.drawable.avatar_type_one))
        imageItems.add(CarouselPicker.DrawableItem(R.drawable.avatar_type_two))
        imageItems.add(CarouselPicker.DrawableItem(R.drawable.avatar_type_three))
        imageItems.add(CarouselPicker.DrawableItem(R.drawable.avatar_type_four))
        imageItems.add(CarouselPicker.DrawableItem(R.drawable.avatar_type_five))
        imageItems.add(CarouselPicker.DrawableItem(R.drawable.avatar_type_six))

        val carouselViewAdapter = CarouselPicker.CarouselViewAdapter(requireContext(), imageItems, 0)
        requireView().findViewById<CarouselPicker>(R.id.carouselAvatar).adapter = carouselViewAdapter

        requireView().findViewById<CarouselPicker>(R.id.carouselAvatar).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // This is the only place that updates the selection the confirm button reads.
                positions = position
            }
        })
    }

    private fun handleBackPress(isStart: Boolean){
        val statHeight = StatusBarHeight(resources)

        val btnBack = requireView().findViewById<ImageButton>(R.id.btnBack)
        val params = btnBack.layoutParams as ViewGroup.MarginLayoutParams

        // Sets the top margin to the status bar height so the button is not drawn under the status
        // bar.
        params.topMargin = statHeight.statusBarHeight()
        requireView().findViewById<ImageButton>(R.id.btnBack).layoutParams = params

        if (isStart){
            // INVISIBLE keeps the button's space in the layout, unlike GONE.
            requireView().findViewById<ImageButton>(R.id.btnBack).visibility = View.INVISIBLE
        }
    }
}
