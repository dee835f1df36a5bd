/*
 * Shows one notification in the user's language: a title, a description, the elapsed time since it
 * was created, an icon, and either an image or a Vimeo video. The notification path comes from the
 * launching intent and is observed through NotificationDetailViewModel. For a video, a Vimeo API
 * call supplies the duration, a thumbnail and an HLS link, and a tap on the media container stores
 * that link and builds an ExoPlayer. The PlayerView is created once and moves between the layout
 * and a fullscreen dialog. The player is built and released at SDK-dependent lifecycle points.
 * Each release records the playback state, which the next initialization restores and the
 * saved-instance bundle carries across recreation.
 */
package com.soldenia.tesdopi.view.notification

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.BaseActivity
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.NumberHelper
import com.soldenia.tesdopi.helper.Utils
import com.soldenia.tesdopi.model.Notification
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.material.appbar.MaterialToolbar
import com.vimeo.networking.Configuration
import com.vimeo.networking.VimeoClient
import com.vimeo.networking.callbacks.ModelCallback
import com.vimeo.networking.model.Video
import com.vimeo.networking.model.error.VimeoError

import kotlin.math.sqrt

/**
 * Registered as a View.OnTouchListener as well, but its own onTouch only logs the touched view and
 * consumes the event.
 */
class NotificationDetailActivity : BaseActivity(), View.OnTouchListener {

    /**
     * Used for this class's Log calls and also passed to PlaybackStatsListener, so both log under
     * the same tag.
     */
    val TAG = "NotificationDetailAct"

    lateinit var viewModel: NotificationDetailViewModel
    private lateinit var vimeoClient: VimeoClient

    /**
     * Captured from the player in releasePlayer and applied to the next player in
     * initializePlayer; defaults to true, so the first playback starts as soon as it is ready.
     */
    private var playWhenReady = true
    /**
     * The window index and the position in milliseconds where the next player seeks to; both start
     * at 0 and are updated only by releasePlayer or by the bundle restored in onCreate.
     */
    private var currentWindow = 0
    private var playbackPositionMap: Long = 0
    private var isVideoViewAdded: Boolean = false

    /**
     * Assigned only in addVideoView, which initializePlayer runs before addListener the first
     * time, so every player that is built or released finds it initialized.
     */
    private lateinit var playbackStatsListener: PlaybackStatsListener
    /**
     * Null whenever no player exists; initializePlayer builds one only while this is null, and
     * releasePlayer sets it back to null.
     */
    private var player: SimpleExoPlayer? = null

    /**
     * Stays empty until the media container is tapped; while empty, initializePlayer returns at
     * once, so lifecycle callbacks before the tap create nothing.
     */
    private var mediaUrl: String = ""

    /**
     * Created once and reused by every later player instance; at any moment its parent is either
     * mediaContainer or the fullscreen dialog's content.
     */
    private var playerView: PlayerView? = null
    private var mFullscreenDialog: Dialog? = null
    /**
     * These controller views are bound in initFullscreenButton from the PlayerView's own layout;
     * the double-tap handlers that animate them run only from touch listeners installed after that
     * binding.
     */
    private lateinit var mFullscreenIcon: ImageView
    private lateinit var mFastForwardButton: FrameLayout
    private lateinit var mRewindButton: FrameLayout
    private lateinit var mFullscreenButton: FrameLayout
    private lateinit var mFFWText: TextView
    private lateinit var mFFWIcon1: ImageView
    private lateinit var mFFWIcon2: ImageView
    private lateinit var mFFWIcon3: ImageView
    private lateinit var mREWText: TextView
    private lateinit var mREWIcon1: ImageView
    private lateinit var mREWIcon2: ImageView
    private lateinit var mREWIcon3: ImageView
    private lateinit var mFFWBackground: View
    private lateinit var mREWBackground: View
    /**
     * True while playerView sits in the fullscreen dialog; it survives releasePlayer and
     * recreation, so initializePlayer can reopen fullscreen.
     */
    private var mExoPlayerFullscreen = false

    /**
     * Both detectors are built in init, before any PlayerView exists, so they are ready when
     * initFullscreenButton forwards touches to them.
     */
    private lateinit var gdFastForward: GestureDetector
    private lateinit var gdRewind: GestureDetector

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_notification_detail)

        // The restored values are not used here; initializePlayer reads them later, once a media
        // URL exists.
        if (savedInstanceState != null) {
            currentWindow = savedInstanceState.getInt("resumeWindow")
            playbackPositionMap = savedInstanceState.getLong("resumePosition")
            mExoPlayerFullscreen = savedInstanceState.getBoolean("playerFullscreen")
        }
        init()
        setUpToolbar()
    }

    /**
     * Stores whatever releasePlayer last captured rather than querying a live player.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("resumeWindow", currentWindow)
        outState.putSerializable("resumePosition", playbackPositionMap)
        outState.putBoolean("playerFullscreen", mExoPlayerFullscreen)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // From API 24 the activity can stay visible while paused in multi-window mode, so the
        // player lives from onStart to onStop.
        if (Util.SDK_INT >= 24) {
            initializePlayer()
        }
    }

    override fun onResume() {
        super.onResume()
        // Below API 24 the player is built here. On newer APIs the null check retries when onStart
        // built nothing, which is harmless without a media URL.
        if (Util.SDK_INT < 24 || player == null) {
            initializePlayer()
        }
    }

    override fun onPause() {
        super.onPause()
        // Mirrors onResume: on older APIs the player is released as soon as the activity pauses.
        if (Util.SDK_INT < 24) {
            releasePlayer()
        }
    }

    //    Stop Exo Player
    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT >= 24) {
            releasePlayer()
        }
    }

    /**
     * Consumes every event it receives and assumes a non-null view, because it dereferences v to
     * log the id.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        Log.d(TAG, "view: ${v!!.id} has been touched!")
        return true
    }

    private fun initializeGestureDetectors() {
        gdFastForward =
            GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
                override fun onDoubleTap(e: MotionEvent?): Boolean {
                    // Adds ten seconds but never passes the duration: at 55,000 ms of 60,000 ms,
                    // the sum of 65,000 exceeds the duration, so the seek goes to 60,000.
                    val resultPos =
                        if (player!!.currentPosition + 10 * 1000 > player!!.duration) player!!.duration else player!!.currentPosition + 10 * 1000
                    player!!.seekTo(resultPos)
                    triggerFFRWAnim(
                        mFFWText,
                        mFFWIcon1,
                        mFFWIcon2,
                        mFFWIcon3,
                        mFFWBackground
                    )
                    return true
                }
            })
        gdRewind = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent?): Boolean {
                // Subtracts ten seconds with a floor of zero: at 4,000 ms the difference is
                // -6,000, so the seek goes to 0.
                val resultPos =
                    if (player!!.currentPosition - 10 * 1000 >= 0) player!!.currentPosition - 10 * 1000 else 0L
                player!!.seekTo(resultPos)
                // The rewind icons are passed in reverse order, so the staggered fade-in runs 3,
                // 2, 1 and the chevrons appear to move the opposite way to fast-forward.
                triggerFFRWAnim(
                    mREWText,
                    mREWIcon3,
                    mREWIcon2,
                    mREWIcon1,
                    mREWBackground
                )
                return true
            }

        })
    }

    /**
     * Plays one feedback burst over about 800 ms, with all timing coming from start delays. Text
     * fades in over 0–200 ms, icons 1 to 3 fade in over 100–400, 200–500 and 300–600 ms, and the
     * background is revealed over 50–400 ms. The background fades out over 450–700 ms, the icons
     * fade out over 450–500, 500–550 and 550–600 ms, and the text fades out over 600–800 ms.
     */
    private fun triggerFFRWAnim(text: View, icon1: View, icon2: View, icon3: View, background: View) {

        val textFadeInAnim = ObjectAnimator.ofFloat(text, "alpha", 0.0f, 1.0f)
        val icon1FadeInAnim = ObjectAnimator.ofFloat(icon1, "alpha", 0.0f, 1.0f)
        val icon2FadeInAnim = ObjectAnimator.ofFloat(icon2, "alpha", 0.0f, 1.0f)
        val icon3FadeInAnim = ObjectAnimator.ofFloat(icon3, "alpha", 0.0f, 1.0f)

        val textFadeOutAnim = ObjectAnimator.ofFloat(text, "alpha", 1.0f, 0.0f)
        val icon1FadeOutAnim = ObjectAnimator.ofFloat(icon1, "alpha", 1.0f, 0.0f)
        val icon2FadeOutAnim = ObjectAnimator.ofFloat(icon2, "alpha", 1.0f, 0.0f)
        val icon3FadeOutAnim = ObjectAnimator.ofFloat(icon3, "alpha", 1.0f, 0.0f)
        val bgFadeOutAnim = ObjectAnimator.ofFloat(background, "alpha", 1.0f, 0.0f)

        // The reveal grows from the centre up to the full diagonal. For a 300×200 background the
        // end radius is sqrt(90,000 + 40,000), about 360.6, which is more than the half-diagonal
        // needed to reach the corners.
        val bgCircularRevealAnim = ViewAnimationUtils.createCircularReveal(
            background,
            background.width / 2,
            background.height / 2,
            0f,
            sqrt(background.width * background.width + background.height * background.height.toDouble()).toFloat()
        )

        textFadeInAnim.duration = 200
        icon1FadeInAnim.duration = 300
        icon2FadeInAnim.duration = 300
        icon3FadeInAnim.duration = 300

        textFadeOutAnim.duration = 200
        icon1FadeOutAnim.duration = 50
        icon2FadeOutAnim.duration = 50
        icon3FadeOutAnim.duration = 50
        bgCircularRevealAnim.duration = 350
        bgFadeOutAnim.duration = 250

        textFadeInAnim.startDelay = 0
        icon1FadeInAnim.startDelay = 100
        icon2FadeInAnim.startDelay = 200
        icon3FadeInAnim.startDelay = 300

        textFadeOutAnim.startDelay = 600
        icon1FadeOutAnim.startDelay = 450
        icon2FadeOutAnim.startDelay = 500
        icon3FadeOutAnim.startDelay = 550

        bgCircularRevealAnim.startDelay = 50
        bgFadeOutAnim.startDelay = 450

        // Each fade-in listener makes its view VISIBLE when its animator starts, and each fade-out
        // listener further down sets the view GONE at the end, so the overlay takes no space
        // between gestures.
        textFadeInAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                text.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {

            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })

        icon1FadeInAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                icon1.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {

            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })

        icon2FadeInAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                icon2.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {

            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })

        icon3FadeInAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                icon3.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {

            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })

        bgCircularRevealAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                background.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {

            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })

        textFadeOutAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                text.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })

        icon1FadeOutAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                icon1.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }


        })

        icon2FadeOutAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                icon2.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }


        })

        icon3FadeOutAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                icon3.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }


        })

        bgFadeOutAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                background.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }


        })

        // playTogether starts all ten animators at the same moment, and the order of events comes
        // only from the delays set above.
        val set = AnimatorSet()
        set.playTogether(
            textFadeInAnim,
            icon1FadeInAnim,
            icon2FadeInAnim,
            icon3FadeInAnim,
            bgCircularRevealAnim,
            textFadeOutAnim,
            icon1FadeOutAnim,
            icon2FadeOutAnim,
            icon3FadeOutAnim,
            bgFadeOutAnim
        )
        set.start()
    }

    /**
     * Builds the Vimeo client and the gesture detectors first, then loads the notification. The
     * screen is locked to portrait here, and only the fullscreen dialog switches it to landscape.
     */
    fun init() {
        initializeVimeoClient()
        initializeGestureDetectors()

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)

        val notificationPath = intent.getStringExtra("NOTIFICATION_PATH")
        viewModel = ViewModelProvider(this).get(NotificationDetailViewModel::class.java)

        // A missing or empty path hides the whole layout and shows a toast, and nothing is
        // observed, so the screen stays blank.
        if (notificationPath == null || notificationPath.isEmpty()) {
            val layout: ConstraintLayout = findViewById(R.id.layout_notification)
            Utils.ensureVisibility(layout, false)
            Toast.makeText(this, "error getting notification!", Toast.LENGTH_LONG).show()
        } else {
            val layout: ConstraintLayout = findViewById(R.id.layout_notification)
            Utils.ensureVisibility(layout, true)
            // The observer runs on every emission while this activity is active, and each run
            // overwrites all of the views below.
            viewModel.getUserNotification(notificationPath)
                .observe(this, object : Observer<Notification> {
                    override fun onChanged(notification: Notification) {

                        val languageHelper = LocaleHelper.getInstance()
                        // The translations are keyed by language code and then by field. If the
                        // current language is missing, the empty map makes every field fall back
                        // to "", so the views show blank text.
                        val translate: HashMap<String, String> =
                            notification.translate.get(languageHelper.getLanguage()) ?: HashMap()
                        val title: String = translate.get("title") ?: ""
                        val description: String =
                            translate.get("description") ?: ""
                        val image: String = translate.get("image") ?: ""
                        val video: String = translate.get("video") ?: ""
                        // The last argument is a URL-encoded folder prefix ("%2F" is "/") that
                        // Utils combines with the icon name and type.
                        val imagePath = Utils.getIconPath(
                            this@NotificationDetailActivity,
                            notification.icon,
                            notification.iconType,
                            "notifications%2F"
                        )

                        // The icon is loaded only when a path was produced; a failed load falls
                        // back to the toolbar notification drawable.
                        if (imagePath.isNotEmpty()) {
                            Glide.with(this@NotificationDetailActivity)
                                .load(imagePath)
                                .error(R.drawable.ic_toolbar_notification_normal)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(findViewById<AppCompatImageView>(R.id.image_icon))
                        }

                        // A video takes precedence: when both a video and an image are set, only
                        // the video is shown. The value is used as a Vimeo video id.
                        if (video.isNotEmpty()) {
                            val layout: FrameLayout =
                                findViewById(R.id.video_layout)
                            Utils.ensureVisibility(layout, true)
                            setUpVideoLayout(video)
                        } else if (image.isNotEmpty()) {
                            // The image type comes from the same translation map as the image, so
                            // each language can point to a differently typed file.
                            val descImageType: String =
                                translate.get("imageType") ?: ""
                            val descImagePath =
                                Utils.getImagePath(
                                    this@NotificationDetailActivity,
                                    image,
                                    descImageType,
                                    "notifications%2F"
                                )
                            Glide.with(this@NotificationDetailActivity)
                                .load(descImagePath)
                                .error(R.color.white_ice)
                                .into(findViewById<ImageView>(R.id.image_view))

                            val imageView: ImageView = findViewById(R.id.image_view)
                            Utils.ensureVisibility(imageView, true)
                        }
                        findViewById<TextView>(R.id.tv_title).text = title
                        findViewById<TextView>(R.id.tv_description).text = description
                        // The elapsed-time text is computed once for each emission and does not
                        // refresh while the screen stays open.
                        findViewById<TextView>(R.id.tv_time).text =
                            NumberHelper.getTranslatedElapseTimeString(
                                notification.created,
                                languageHelper.getLanguage()
                            )
                    }
                })

        }
    }

    /**
     * Makes the toolbar's navigation icon behave exactly like the system back action.
     */
    private fun setUpToolbar() {
        val toolbar = findViewById<View>(R.id.toolbar)
        toolbar.findViewById<MaterialToolbar>(R.id.toolbar)
            .setNavigationOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onBackPressed()
                }
            })
    }

    /**
     * Requests /videos/{id} from Vimeo asynchronously. Until success arrives, the media container
     * has no click listener, so no playback can start.
     */
    private fun setUpVideoLayout(videoId: String) {
        val videoApi = "/videos/$videoId"
        vimeoClient.fetchNetworkContent(
            videoApi,
            object : ModelCallback<Video>(Video::class.java) {
                override fun success(video: Video?) {
                    // A null video or duration becomes 0 before it is formatted.
                    val videoDuration = NumberHelper.getReadableVideoDuration(video?.duration ?: 0)
                    findViewById<TextView>(R.id.textVideoDuration).text = videoDuration

                    // first thumbnail in one of the supported widths
                    var imagePlaceHolder = ""
                    // Takes the first picture in list order whose width is exactly 640, 960, 1280
                    // or 1920. If none matches, the link stays empty and only the placeholder
                    // drawable applies.
                    video?.pictures?.sizes?.let {
                        for (picture in it) {
                            if (picture.width == 640 || picture.width == 960 || picture.width == 1280 || picture.width == 1920) {
                                imagePlaceHolder = picture.link
                                break
                            }
                        }
                    }
                    Utils.ensureVisibility(findViewById<ImageView>(R.id.imagePlaceHolder), true)
                    Glide.with(this@NotificationDetailActivity)
                        .load(imagePlaceHolder)
                        .placeholder(R.drawable.bg_placeholder_640x360_black)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(findViewById<ImageView>(R.id.imagePlaceHolder))

                    // Picks the first file whose quality prints as "hls", matching the HLS-only
                    // media source built later. With no such file the URL stays "", and tapping
                    // then leaves initializePlayer with nothing to do.
                    var videoUrl = ""
                    video?.files?.let {
                        for (file in it) {
                            if (file.quality.toString() == "hls") {
                                videoUrl = file.link
                                break
                            }
                        }
                    }
                    // The listener captures the URL found in this callback, so each tap passes the
                    // same link.
                    findViewById<FrameLayout>(R.id.mediaContainer).setOnClickListener(object :
                        View.OnClickListener {
                        override fun onClick(v: View?) {
                            onVideoClicked(videoUrl)
                        }
                    })
                }

                // On failure only a toast appears, and no duration, thumbnail or click listener is
                // set, so the video cannot be started.
                override fun failure(error: VimeoError?) {
                    Toast.makeText(
                        this@NotificationDetailActivity,
                        "\u1798\u17b6\u1793\u1794\u1789\u17d2\u17a0\u17b6\u1780\u17d2\u1793\u17bb\u1784\u1780\u17b6\u179a\u1791\u17b6\u1789\u1799\u1780\u179c\u17b8\u178a\u17c1\u17a2\u17bc!",
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
    }

    /**
     * The base URL can be overridden with the system property "tesdopi.vimeoUrl" and otherwise
     * defaults to the public Vimeo API. Responses are cached in the app's cache directory, and the
     * singleton fetched afterwards is the one setUpVideoLayout uses.
     */
    private fun initializeVimeoClient() {
        val appConfig = Configuration.Builder("YOUR_VIMEO_ACCESS_TOKEN")
            .setBaseUrl(System.getProperty("tesdopi.vimeoUrl") ?: "https://api.vimeo.com/")
            .setCacheDirectory(cacheDir)
            .build()
        VimeoClient.initialize(appConfig)
        vimeoClient = VimeoClient.getInstance()
    }

    /**
     * Storing the URL lets onStart or onResume rebuild the player after a release. Taps while a
     * player exists change the stored URL but start nothing new, because initializePlayer requires
     * player to be null.
     */
    internal fun onVideoClicked(mediaUrl: String) {
        this.mediaUrl = mediaUrl

        initializePlayer()
    }

    private fun initializePlayer() {
        // Requires a media URL, no existing player and a mediaContainer in the layout; if any of
        // these is missing, the call has no effect.
        if (mediaUrl.isNotEmpty() && player == null) {
            if (findViewById<FrameLayout>(R.id.mediaContainer) != null) {
                player = SimpleExoPlayer.Builder(this).build()
                val audioAttributes: AudioAttributes = AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.CONTENT_TYPE_MOVIE)
                    .build()
                // Passing true lets the player handle audio focus itself for the movie-type media
                // usage.
                player!!.setAudioAttributes(audioAttributes, true)

                // Only the first initialization creates the view. addVideoView also creates
                // playbackStatsListener, so it must run before addListener below.
                if (playerView == null) {
                    addVideoView()
                }

                playerView!!.setPlayer(player)
                playerView!!.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
                val uri = Uri.parse(mediaUrl)
                val mediaSource: MediaSource = buildMediaSource(uri)

                player!!.setPlayWhenReady(playWhenReady)
                // Restores the window and position from the last release or from the saved bundle;
                // on first use both are 0.
                player!!.seekTo(currentWindow, playbackPositionMap)
                player!!.addListener(playbackStatsListener)
                // Both reset flags are false, so preparing keeps the seek and playWhenReady set
                // just above.
                player!!.prepare(mediaSource, false, false)

                // After a release or recreation while fullscreen, this reopens the dialog and
                // moves playerView back into it.
                if (mExoPlayerFullscreen) {
                    openFullscreenDialog()
                }
            }
        }
    }

    /**
     * Captures playWhenReady, position and window before release so the next player resumes there.
     * The dialog is dismissed, but mExoPlayerFullscreen stays unchanged so fullscreen can be
     * restored.
     */
    private fun releasePlayer() {
        if (player != null) {
            playWhenReady = player!!.getPlayWhenReady()
            playbackPositionMap = player!!.getCurrentPosition()
            currentWindow = player!!.getCurrentWindowIndex()
            player!!.removeListener(playbackStatsListener)
            player!!.release()
            player = null
        }

        if (mFullscreenDialog != null) mFullscreenDialog!!.dismiss()
    }

    /**
     * Builds an HLS source only, so mediaUrl must point to an HLS stream, as the "hls" file
     * selection in setUpVideoLayout ensures.
     */
    private fun buildMediaSource(uri: Uri): MediaSource {
        val factory = DefaultDataSourceFactory(this, "exoplayer-codelab")
        return HlsMediaSource.Factory(factory)
            .createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(uri))
    }

    /**
     * Creates the PlayerView in code and binds its controller. The dialog and controls have to be
     * ready before initializePlayer attaches a player and possibly opens fullscreen.
     */
    private fun addVideoView() {
        if (findViewById<FrameLayout>(R.id.mediaContainer) != null) {

            playerView = PlayerView(this@NotificationDetailActivity)
            initFullscreenDialog()
            initFullscreenButton()

            playbackStatsListener = PlaybackStatsListener(TAG)
            val layout = findViewById<FrameLayout>(R.id.mediaContainer)
            // The view starts inside mediaContainer, and the container's background view is made
            // visible along with it.
            layout.addView(playerView)
            val containerBackground = findViewById<View>(R.id.mediaContainerBackground)
            Utils.ensureVisibility(containerBackground, true)

            isVideoViewAdded = true
        }
    }


    /**
     * The dialog uses a platform fullscreen theme. Back cancels it, and the cancel listener moves
     * the view back into the layout, but only while the fullscreen flag is set.
     */
    private fun initFullscreenDialog() {
        mFullscreenDialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        mFullscreenDialog!!.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(di: DialogInterface?) {
                if (mExoPlayerFullscreen) {
                    closeFullScreenDialog()
                }
            }
        })
    }

    /**
     * A view can have only one parent, so playerView is detached from its current one before it
     * becomes the dialog's content. The icon then switches to the exit image, and the screen turns
     * to landscape.
     */
    private fun openFullscreenDialog() {
        if (findViewById<FrameLayout>(R.id.mediaContainer) != null) {
            if (playerView != null && mFullscreenDialog != null) {
                (playerView!!.getParent() as ViewGroup).removeView(playerView)

                mFullscreenDialog!!.addContentView(
                    playerView,
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )

                mFullscreenIcon.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_fullscreen_exit
                    )
                )
                mExoPlayerFullscreen = true
                mFullscreenDialog!!.show()
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            }
        }
    }


    /**
     * Reverses openFullscreenDialog: it moves playerView from the dialog back into mediaContainer,
     * clears the flag, dismisses the dialog, restores the enter icon and returns to portrait.
     */
    private fun closeFullScreenDialog() {
        if (playerView != null) {
            (playerView!!.getParent() as ViewGroup).removeView(playerView)
            val layout = findViewById<FrameLayout>(R.id.mediaContainer)
            layout.addView(playerView)
            mExoPlayerFullscreen = false
            if (mFullscreenDialog != null) mFullscreenDialog!!.dismiss()
            mFullscreenIcon.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_fullscreen_enter
                )
            )
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
    }

    /**
     * Every id looked up here must exist in the PlayerView's controller layout, because the
     * results fill lateinit fields that the handlers later use.
     */
    private fun initFullscreenButton() {
        if (playerView != null) {
            val controlView: PlayerView = playerView!!
            mFullscreenIcon = controlView.findViewById(R.id.exo_fullscreen_icon)
            mFullscreenButton = controlView.findViewById(R.id.exo_fullscreen_button)

            mFastForwardButton = controlView.findViewById(R.id.exo_fastforward_button)
            mRewindButton = controlView.findViewById(R.id.exo_rewind_button)

            mFFWBackground = controlView.findViewById(R.id.exo_fastforward_background)
            mFFWText = controlView.findViewById(R.id.exo_fastforward_text)
            mFFWIcon1 = controlView.findViewById(R.id.exo_fastforward_icon_1)
            mFFWIcon2 = controlView.findViewById(R.id.exo_fastforward_icon_2)
            mFFWIcon3 = controlView.findViewById(R.id.exo_fastforward_icon_3)

            mREWBackground = controlView.findViewById(R.id.exo_rewind_background)
            mREWText = controlView.findViewById(R.id.exo_rewind_text)
            mREWIcon1 = controlView.findViewById(R.id.exo_rewind_icon_1)
            mREWIcon2 = controlView.findViewById(R.id.exo_rewind_icon_2)
            mREWIcon3 = controlView.findViewById(R.id.exo_rewind_icon_3)

            // The raw touches are forwarded to the gesture detector, and its result decides
            // whether the event is consumed, so only a double tap seeks.
            mFastForwardButton.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, e: MotionEvent?): Boolean {
                    return gdFastForward.onTouchEvent(e)
                }
            })

            mRewindButton.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, e: MotionEvent?): Boolean {
                    return gdRewind.onTouchEvent(e)
                }
            })

            // One button toggles the mode, choosing the direction from mExoPlayerFullscreen.
            mFullscreenButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (!mExoPlayerFullscreen) openFullscreenDialog()
                    else closeFullScreenDialog()
                }

            })
        }
    }

    /**
     * Logs each player state change, together with playWhenReady, under the tag it is given.
     */
    private class PlaybackStatsListener(val TAG: String) :
        Player.Listener {
        override fun onPlayerStateChanged(
            playWhenReady: Boolean,
            playbackState: Int
        ) {
            // The fixed-width labels line up in the log, and any unrecognized state gets the
            // unknown label.
            val stateString: String = when (playbackState) {
                Player.STATE_IDLE -> "ExoPlayer.STATE_IDLE       -"
                Player.STATE_BUFFERING -> "ExoPlayer.STATE_BUFFERING  -"
                Player.STATE_READY -> "ExoPlayer.STATE_READY      -"
                Player.STATE_ENDED -> "ExoPlayer.STAE_ENDED       -"
                else -> "UNKNOWN_STATE              -"
            }
            Log.d(
                TAG, "change state to " + stateString
                        + " playWhenReady: " + playWhenReady
            )
        }
    }
}
