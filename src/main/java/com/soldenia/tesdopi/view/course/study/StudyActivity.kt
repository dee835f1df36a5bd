/*
 * Runs a study session. The view model's study data is observed through StudyActivityInitObserver,
 * and the methods below expect the pager to hold a StudyAdapter by then. setUpTab builds one
 * progress tab per card and keeps lastPagePosition in step with the page on screen. Option
 * choices, answers and reports from the adapter are written through the view model against the
 * user's record of the current card, and initActivity creates that record the first time a card is
 * seen. A single ExoPlayer and PlayerView serve every video card: they are built in onStart or on
 * a video tap and released in onStop, and their play state is kept in fields so playback resumes.
 * Fullscreen moves the same view into a dialog and switches the screen to landscape.
 */
package com.soldenia.tesdopi.view.course.study

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.BaseActivity
import com.soldenia.tesdopi.component.bottomsheet.ReportProblemBottomSheetDialog
import com.soldenia.tesdopi.component.popup.CorrectAnswerPopup
import com.soldenia.tesdopi.component.popup.IncorrectAnswerPopup
import com.soldenia.tesdopi.config.Constant
import com.soldenia.tesdopi.helper.CustomTabLayoutMediator
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.CardItemList
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.material.tabs.TabLayout
import com.vimeo.networking.Configuration
import com.vimeo.networking.VimeoClient
import kotlin.math.sqrt

/**
 * A pager of study cards, one page per activity, with a progress tab per page. Subclasses say
 * what is studied (lesson, review or resource) and what the user's records look like.
 */
abstract class StudyActivity : BaseActivity(), StudyAdapter.StudyAdapterDefaultListener,
    StudyAdapter.StudyAdapterPracticeListener, ReportProblemBottomSheetDialog.ReportProblemDialogListener,
    View.OnClickListener {

    // Read by the observers and StudyAdapter, so these stay public.
    abstract val TAG: String
    /**
     * The concrete view model type. onCreate passes it to ViewModelProvider, so each subclass gets
     * its own view model scoped to this activity.
     */
    abstract val viewModelClass: Class<out StudyViewModel>
    abstract val isEnableFinishSection: Boolean
    abstract val isEnableReportProblem: Boolean
    abstract val isSectionDone: Boolean
    abstract val isCompetencyDone: Boolean
    abstract val hasCompetency: Boolean

    /**
     * setViewModelInfo and initExtra run in onCreate after viewModel is set and before the study
     * data is observed, so both may use the view model.
     */
    abstract fun setViewModelInfo()
    abstract fun initExtra()
    abstract fun checkLastActivityId(data: List<CardItemList>)
    /**
     * Builds the report for the card at position. onReportSubmitted passes it the pager's current
     * item and the text the user typed.
     */
    abstract fun createReportProblem(position: Int, feedback: String): HashMap<String, Any>

    // Creates the user's record for the card at position; called once per card that has none.
    abstract fun initActivity(position: Int)
    /**
     * Receives the type that the adapter passes to onFinishClicked, unchanged.
     */
    abstract fun onFinishStudy(type: Int)

    /**
     * Assigned in onCreate before anything observes it. Reading a lateinit property before then
     * throws.
     */
    lateinit var viewModel: StudyViewModel
    /**
     * Assigned by initializeVimeoClient during every onCreate.
     */
    lateinit var vimeoClient: VimeoClient
    lateinit var reportPopup: ReportProblemBottomSheetDialog

    // The page to open on, then the page on screen.
    var lastPagePosition = 0

    // Cards whose record this screen has asked for, so none is asked for twice before it arrives.
    private val initiatedCards = HashSet<String>()

    /**
     * Null whenever no player is live. initializePlayer builds a player only while this is null,
     * and releasePlayer sets it back to null.
     */
    private var player: SimpleExoPlayer? = null
    /**
     * Created by addVideoView on the first video tap and reused for every later video, on any
     * page.
     */
    private var playerView: PlayerView? = null
    private var mediaContainer: FrameLayout? = null
    /**
     * The HLS address of the video tapped last. It stays empty until a tap, and an empty value
     * keeps initializePlayer from building a player in onStart.
     */
    private var mediaUrl = ""
    /**
     * These three fields hold the state to restore. releasePlayer saves them from the player,
     * initializePlayer applies them, and a tap on a different video resets them to a fresh start.
     */
    private var playWhenReady = true
    private var currentWindow = 0
    private var playbackPosition: Long = 0
    /**
     * Built together with the player view. Its cancel listener returns the view to its page.
     */
    private var fullscreenDialog: Dialog? = null
    /**
     * Changed only by openFullscreenDialog and closeFullscreenDialog.
     */
    private var isFullscreen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_study)
        // Portrait is the normal state. Only fullscreen playback switches to landscape.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // This runs on every creation, so the Vimeo singleton is initialized again each time the
        // activity is recreated.
        initializeVimeoClient()
        viewModel = ViewModelProvider(this)[viewModelClass]
        setViewModelInfo()
        initExtra()
        findViewById<View>(R.id.toolbar).findViewById<AppCompatButton>(R.id.btnBack).setOnClickListener(this)
        // A LiveData observed with the activity as owner delivers only while the activity is at
        // least started. The observer is removed when the activity is destroyed.
        viewModel.getStudyData().observe(this, StudyActivityInitObserver(this))
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop. The player is rebuilt from the saved window, position and play flag,
        // and nothing happens before a video has been tapped.
        initializePlayer()
    }

    override fun onStop() {
        super.onStop()
        // Releasing the player here frees it while the screen is hidden and records where playback
        // stood.
        releasePlayer()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btnBack -> onBackPressed()
        }
    }

    override fun onBackPressed() {
        // The resume point is saved on every back press, before the activity finishes.
        updateRecentUserActivityId()
        super.onBackPressed()
    }

    /**
     * Saves the page on screen as the resume point of the next opening.
     */
    fun updateRecentUserActivityId() {
        // A null adapter means the study data has not arrived yet, so there is no page to save.
        val adapter = findViewById<ViewPager2>(R.id.viewPager2).adapter as StudyAdapter? ?: return
        // Keeps getCourseData within range. For example, a lastPagePosition of 5 with only 3 cards
        // saves nothing.
        if (lastPagePosition < adapter.itemCount) {
            viewModel.updateLastActivityId(adapter.getCourseData(lastPagePosition).id)
        }
    }

    /**
     * Must run after the pager holds a StudyAdapter, because the helpers it calls cast the adapter
     * without a null check. It colours each tab by whether the user already has a record for that
     * card, selects lastPagePosition and then follows page changes.
     */
    fun setUpTab() {
        val tabs = findViewById<TabLayout>(R.id.tabs)
        val viewPager2 = findViewById<ViewPager2>(R.id.viewPager2)
        CustomTabLayoutMediator(tabs, viewPager2, CustomTabLayoutMediator.TabConfigurationStrategy { tab, _ ->
            tab.text = " "
            // Runs once per tab as the mediator attaches, so the pager ends on lastPagePosition.
            viewPager2.setCurrentItem(lastPagePosition, true)
        }).apply {
            setSmoothScroll(false)
            attach()
        }
        Utils.ensureVisibility(tabs, true)

        // With two or more tabs, each tab gets a shaped custom view: 3 tabs give left, center and
        // right, and 2 tabs give left and right. A single tab instead gets one background for the
        // whole strip.
        if (tabs.tabCount > 1) {
            for (i in 0 until tabs.tabCount) {
                tabs.getTabAt(i)!!.customView = LayoutInflater.from(this).inflate(
                    when (i) {
                        0 -> R.layout.item_progress_tab_left
                        tabs.tabCount - 1 -> R.layout.item_progress_tab_right
                        else -> R.layout.item_progress_tab_center
                    }, tabs, false
                )
            }
        } else {
            tabs.background = ContextCompat.getDrawable(this, R.drawable.bg_tab_layout_only_one)
        }
        // Tabs of cards the user has already worked on show as visited; the rest take the default
        // colour. The three default arguments are the same, so the tab's shape makes no difference
        // there.
        for (i in 0 until tabs.tabCount) {
            if (hasUserActivity(i)) setTabVisited(i)
            else setTabBackground(i, R.drawable.bg_color_tab_default, R.drawable.bg_color_tab_default, R.drawable.bg_color_tab_default)
        }
        setTabSelected(lastPagePosition)
        // The page opened first gets its record here, every later page when it is selected.
        initActivityOnce(lastPagePosition)

        viewPager2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // The page being left is marked visited even if its record has not arrived yet.
                setTabVisited(lastPagePosition)
                setTabSelected(position)
                initActivityOnce(position)
                // Last, because the steps above read it as the page being left.
                lastPagePosition = position
            }
        })
    }

    /**
     * Asks for a record only when the adapter has none and this card id has not been asked for
     * yet. HashSet.add returns false for a repeat, so swiping back to a card whose record is still
     * on its way does not call initActivity again.
     */
    private fun initActivityOnce(position: Int) {
        val adapter = findViewById<ViewPager2>(R.id.viewPager2).adapter as StudyAdapter
        if (!hasUserActivity(position) && initiatedCards.add(adapter.getCourseData(position).id)) initActivity(position)
    }

    private fun hasUserActivity(position: Int): Boolean {
        val adapter = findViewById<ViewPager2>(R.id.viewPager2).adapter as StudyAdapter
        // The && short-circuits, so a position past the end of the list returns false before it
        // reaches getCourseData.
        return position < adapter.itemCount && adapter.getUserActivities(adapter.getCourseData(position).id) != null
    }

    private fun setTabVisited(position: Int) = setTabBackground(position, R.drawable.bg_color_tab_visited_study_left,
        R.drawable.bg_color_tab_visited_study_center, R.drawable.bg_color_tab_visited_study_right)

    private fun setTabSelected(position: Int) = setTabBackground(position, R.drawable.bg_color_tab_selected_left,
        R.drawable.bg_color_tab_selected_center, R.drawable.bg_color_tab_selected_right)

    // The first tab takes the left shape, the last the right one, the others the center one.
    private fun setTabBackground(position: Int, left: Int, center: Int, right: Int) {
        val tabs = findViewById<TabLayout>(R.id.tabs)
        // The tab views are children of the TabLayout's first child, a LinearLayout strip. A
        // position with no child view returns here and changes nothing.
        val tab = (tabs.getChildAt(0) as LinearLayout).getChildAt(position) ?: return
        tab.setBackgroundResource(
            when (position) {
                0 -> left
                tabs.tabCount - 1 -> right
                else -> center
            }
        )
    }

    override fun onOptionClicked(position: Int) {
        // Records only the chosen option index. Checking the answer is a separate call to
        // onCheckAnswer.
        saveUserActivity(hashMapOf("isSelectOption" to true, "selectOptionIndex" to position), viewModel::addUserActivityMCQ)
    }

    override fun onUserInputSubmitted(callerId: String, input: String, isFirstTime: Boolean) {
        // Stores the typed answer as inputOption on the current card's record.
        saveUserActivity(hashMapOf("isSelectOption" to true, "inputOption" to input), viewModel::addUserActivityInput)
    }

    /**
     * The repository reads isCorrectOption and gives the coin for a correct answer.
     */
    override fun onCheckAnswer(questionType: String, matchOptionIndex: Int, isCorrect: Boolean) {
        // The popup shows the coin change for this answer: "+1" when it is correct, "+0" when it
        // is wrong.
        if (isCorrect) CorrectAnswerPopup(this, "+1").show() else IncorrectAnswerPopup(this, "+0").show()
        val data = hashMapOf<String, Any>("isQuestionDone" to true, "isCorrectOption" to isCorrect, "matchOptionIndex" to matchOptionIndex)
        // INPUT questions go through the input save path; every other question type goes through
        // the MCQ one.
        if (questionType == "INPUT") saveUserActivity(data, viewModel::addUserActivityInputCheckAnswer)
        else saveUserActivity(data, viewModel::addUserActivityMCQCheckAnswer)
    }

    // Writes to the record of the card on screen. Without one there is nothing to write to.
    private fun saveUserActivity(data: HashMap<String, Any>, save: (String, HashMap<String, Any>) -> Unit) {
        val viewPager2 = findViewById<ViewPager2>(R.id.viewPager2)
        val adapter = viewPager2.adapter as StudyAdapter
        // The card comes from the pager's current item, so it is the page on screen when the
        // callback runs.
        val userActivityId = adapter.getUserActivities(adapter.getCourseData(viewPager2.currentItem).id)?.id
        // isNullOrEmpty covers two cases: a card without a record, and a record with an empty id.
        if (userActivityId.isNullOrEmpty()) {
            Toast.makeText(this, resources.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
            return
        }
        save(userActivityId, data)
    }

    override fun onNextClicked() {
        val viewPager2 = findViewById<ViewPager2>(R.id.viewPager2)
        // Moves one page on without animation. ViewPager2 clamps a position past the last page to
        // the last page. The page-change callback from setUpTab then updates the tabs and
        // lastPagePosition.
        viewPager2.setCurrentItem(viewPager2.currentItem + 1, false)
    }

    override fun onFinishClicked(type: Int) {
        onFinishStudy(type)
    }

    override fun onReportClicked() {
        // The bottom sheet is created once and reused on later reports.
        if (!this::reportPopup.isInitialized) {
            reportPopup = ReportProblemBottomSheetDialog(this)
        }
        reportPopup.show(supportFragmentManager, "REPORT_PROBLEM")
    }

    override fun onReportSubmitted(feedback: String) {
        // The report is tied to the page on screen at the moment the feedback is submitted.
        viewModel.addReportProblem(createReportProblem(findViewById<ViewPager2>(R.id.viewPager2).currentItem, feedback))
            .addOnSuccessListener {
                // The sheet closes only on success, so after a failure the typed feedback can be
                // sent again.
                reportPopup.dismiss()
                Toast.makeText(this, resources.getString(R.string.report_problem_success), Toast.LENGTH_SHORT).show()
            }
            .addOnFailureListener {
                Toast.makeText(this, resources.getString(R.string.something_went_wrong_try_again), Toast.LENGTH_SHORT).show()
            }
    }

    private fun initializeVimeoClient() {
        // Sets up the shared VimeoClient with the access token constant and the app's cache
        // directory. The system property tesdopi.vimeoUrl, if set, replaces the default API base
        // address.
        VimeoClient.initialize(Configuration.Builder(Constant.VIMEO_ACCESS_TOKEN)
            .setBaseUrl(System.getProperty("tesdopi.vimeoUrl") ?: "https://api.vimeo.com/")
            .setCacheDirectory(cacheDir).build())
        vimeoClient = VimeoClient.getInstance()
    }

    /**
     * One player view serves every page: it moves into the container of the video tapped. Another
     * video starts from its beginning, the same one resumes.
     */
    override fun onVideoClicked(mediaUrl: String, mediaId: String, mediaContainer: FrameLayout, mediaContainerBackground: View) {
        // A different URL drops the old player and resets the saved state. For example, a saved
        // position of 42000 ms in video A is discarded when video B is tapped, while tapping A
        // again keeps it.
        if (mediaUrl != this.mediaUrl) {
            releasePlayer()
            playWhenReady = true
            currentWindow = 0
            playbackPosition = 0
        }
        this.mediaUrl = mediaUrl
        this.mediaContainer = mediaContainer
        // The view and the fullscreen dialog are built only on the first tap.
        if (playerView == null) addVideoView()
        (playerView!!.parent as ViewGroup?)?.removeView(playerView)
        mediaContainer.addView(playerView)
        Utils.ensureVisibility(mediaContainerBackground, true)
        // If a player is still live, initializePlayer returns early, so that player keeps running
        // and now shows in the new container.
        initializePlayer()
    }

    private fun initializePlayer() {
        // A player is built only when there is a URL, a view and no live player. This way the
        // calls from onStart and from taps never make a second player.
        if (mediaUrl.isEmpty() || playerView == null || player != null) return
        val audioAttributes = AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.CONTENT_TYPE_MOVIE).build()
        // The URL is played as an HLS stream.
        val mediaSource = HlsMediaSource.Factory(DefaultDataSourceFactory(this, "exoplayer-codelab"))
            .createMediaSource(MediaItem.fromUri(mediaUrl))
        player = SimpleExoPlayer.Builder(this).build().also {
            it.setAudioAttributes(audioAttributes, true)
            it.playWhenReady = playWhenReady
            // Restores the point where releasePlayer stopped. After a tap on a new video the
            // values are zero, so playback starts from the beginning.
            it.seekTo(currentWindow, playbackPosition)
            // Both flags false keep the window and position set by seekTo.
            it.prepare(mediaSource, false, false)
        }
        playerView!!.player = player
        playerView!!.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
        // After an onStop and onStart cycle in fullscreen, the view is put back into the dialog.
        if (isFullscreen) openFullscreenDialog()
    }

    private fun releasePlayer() {
        player?.let {
            // These values are read before release so that initializePlayer can resume at the same
            // spot with the same play state.
            playWhenReady = it.playWhenReady
            playbackPosition = it.currentPosition
            currentWindow = it.currentWindowIndex
            it.release()
            player = null
        }
        // isFullscreen stays set, so the next initializePlayer reopens fullscreen.
        fullscreenDialog?.dismiss()
    }

    /**
     * Looks up the fullscreen, fast-forward and rewind controls by id inside the new PlayerView,
     * so its controller layout has to contain them.
     */
    private fun addVideoView() {
        val view = PlayerView(this)
        playerView = view
        fullscreenDialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            // Pressing back in the dialog cancels it. The view then returns to its page and the
            // screen to portrait.
            setOnCancelListener { if (isFullscreen) closeFullscreenDialog() }
        }
        view.findViewById<FrameLayout>(R.id.exo_fullscreen_button).setOnClickListener {
            if (isFullscreen) closeFullscreenDialog() else openFullscreenDialog()
        }
        // Each double tap moves 10000 ms forward or back.
        val gdFastForward = doubleTapSeeker(10_000L, view.findViewById(R.id.exo_fastforward_text), view.findViewById(R.id.exo_fastforward_icon_1),
            view.findViewById(R.id.exo_fastforward_icon_2), view.findViewById(R.id.exo_fastforward_icon_3), view.findViewById(R.id.exo_fastforward_background))
        // The rewind icons go in as 3, 2, 1, so the one nearest the text appears first.
        val gdRewind = doubleTapSeeker(-10_000L, view.findViewById(R.id.exo_rewind_text), view.findViewById(R.id.exo_rewind_icon_3),
            view.findViewById(R.id.exo_rewind_icon_2), view.findViewById(R.id.exo_rewind_icon_1), view.findViewById(R.id.exo_rewind_background))
        // Every touch goes to the detector. Its return value tells the view whether the event was
        // consumed.
        view.findViewById<FrameLayout>(R.id.exo_fastforward_button).setOnTouchListener { _, e -> gdFastForward.onTouchEvent(e) }
        view.findViewById<FrameLayout>(R.id.exo_rewind_button).setOnTouchListener { _, e -> gdRewind.onTouchEvent(e) }
    }

    // A double tap seeks by offset, kept within the video, and plays the overlay animation.
    private fun doubleTapSeeker(offset: Long, text: View, icon1: View, icon2: View, icon3: View, background: View) =
        GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                // Without a player, the tap is still consumed but nothing seeks.
                val exoPlayer = player ?: return true
                val position = exoPlayer.currentPosition + offset
                // The target is clamped to the ends of the video. At 5000 ms of a 12000 ms video,
                // forward gives min(15000, 12000) = 12000 and rewind gives max(-5000, 0) = 0.
                exoPlayer.seekTo(if (offset > 0) minOf(position, exoPlayer.duration) else maxOf(position, 0L))
                triggerFFRWAnim(text, icon1, icon2, icon3, background)
                return true
            }
        })

    /**
     * All animators play together, so the delays alone set the order: text, then icons 1-3 fade
     * in while the background is revealed; then icons 1-3, the background and the text fade out.
     */
    private fun triggerFFRWAnim(text: View, icon1: View, icon2: View, icon3: View, background: View) {
        // Runs alpha from from to 1 - from, so 0f fades a view in and 1f fades it out.
        fun fade(view: View, from: Float, duration: Long, delay: Long, listener: Animator.AnimatorListener) =
            ObjectAnimator.ofFloat(view, "alpha", from, 1f - from).apply {
                this.duration = duration
                startDelay = delay
                addListener(listener)
            }
        // The reveal starts at the centre and its radius is the full diagonal. For a 300 by 400 px
        // view that is sqrt(90000 + 160000) = 500, more than the 250 from the centre to a corner,
        // so the reveal ends up covering the whole view.
        val backgroundReveal = ViewAnimationUtils.createCircularReveal(
            background, background.width / 2, background.height / 2, 0f,
            sqrt(background.width * background.width + background.height * background.height.toDouble()).toFloat()
        ).apply {
            duration = 350
            startDelay = 50
            addListener(StudyActivityFFRWBackgroundStartListener(background))
        }
        AnimatorSet().apply {
            playTogether(
                fade(text, 0f, 200, 0, StudyActivityFFRWTextStartListener(text)),
                fade(icon1, 0f, 300, 100, StudyActivityFFRWIcon1StartListener(icon1)),
                fade(icon2, 0f, 300, 200, StudyActivityFFRWIcon2StartListener(icon2)),
                fade(icon3, 0f, 250, 300, StudyActivityFFRWIcon3StartListener(icon3)),
                backgroundReveal,
                fade(text, 1f, 200, 600, StudyActivityFFRWTextEndListener(text)),
                fade(icon1, 1f, 50, 450, StudyActivityFFRWIcon1EndListener(icon1)),
                fade(icon2, 1f, 50, 500, StudyActivityFFRWIcon2EndListener(icon2)),
                fade(icon3, 1f, 50, 550, StudyActivityFFRWIcon3EndListener(icon3)),
                fade(background, 1f, 250, 450, StudyActivityFFRWBackgroundEndListener(background))
            )
            start()
        }
    }

    private fun openFullscreenDialog() {
        val view = playerView ?: return
        (view.parent as ViewGroup?)?.removeView(view)
        // The !! relies on addVideoView, which creates the dialog together with the view; the null
        // check above already confirmed that the view exists.
        fullscreenDialog!!.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        view.findViewById<ImageView>(R.id.exo_fullscreen_icon).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_fullscreen_exit))
        isFullscreen = true
        fullscreenDialog!!.show()
        // Only the view moves into the dialog; the player itself is not touched.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    private fun closeFullscreenDialog() {
        val view = playerView ?: return
        (view.parent as ViewGroup?)?.removeView(view)
        // Reverses openFullscreenDialog: the view goes back into the container of the video tapped
        // last.
        mediaContainer?.addView(view)
        isFullscreen = false
        fullscreenDialog?.dismiss()
        view.findViewById<ImageView>(R.id.exo_fullscreen_icon).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_fullscreen_enter))
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
