/*
 * Plays a video muted, optionally looping, and logs each lifecycle step through LogRecorder with
 * the view's tag and group index. Every constructor runs initView, which hides the media
 * controller, settles audio focus and installs the prepared and completion listeners. Callers then
 * pass the address through the three-argument setVideoURI. It stores the looping flag and group
 * before loading, so the prepared listener reads the right flag once the player is ready.
 */
package world.letsgo.booster.android.pages.guide.widgets

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.widget.MediaController
import android.widget.VideoView

import com.valtavo.app.base.util.LogRecorder

/**
 * 需要在 [initView] 里设置一些 然后调用 [setVideoURI] 去设置视频地址
 */
class LetsVideoView : VideoView {
    private var looping = false

    private var groupIndex = 0

    /**
     * Falls back to a fixed label when no tag is set, so every log line carries a tag value.
     */
    private fun getVideoViewTag() = tag?.toString() ?: "unknown_video_view"

    fun logWithTag(content: String, exception: Exception? = null) {
        val tag = getVideoViewTag()
        val logMessage = "LetsVideoView[tag: $tag, groupIndex: $groupIndex]: $content"
        if (exception != null) {
            LogRecorder.log(logMessage, exception)
        } else {
            LogRecorder.log(logMessage)
        }
    }

    /**
     * The listener properties are initialized before any secondary constructor body runs, so
     * initView installs listeners that already exist here.
     */
    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr,
    ) {
        initView()
    }

    fun initView() {
        logWithTag("call init")

        val media = MediaController(context)
        media.visibility = GONE

        // From API 26 the VideoView is told to request no focus, through AUDIOFOCUS_NONE. Older
        // versions instead request full music-stream focus directly, with no change listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)
        } else {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.requestAudioFocus(
                null,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN,
            )
        }

        setMediaController(media)

        setOnPreparedListener(mOnPreparedListener)

        setOnCompletionListener(mCompletionListener)
    }

    /**
     * 准备完成后静音播放，并按 looping 设置是否循环
     */
    private val mOnPreparedListener: MediaPlayer.OnPreparedListener =
        MediaPlayer.OnPreparedListener { mp ->
            try {
                logWithTag("OnPreparedListener begin")
                var player = mp
                if (player.isPlaying) {
                    player.stop()
                    player.release()
                    player = MediaPlayer()
                }

                // Zero left and right volume mutes playback, and looping comes from the flag
                // stored by setVideoURI.
                player.setVolume(0f, 0f)
                player.isLooping = looping
                player.start()

                logWithTag("OnPreparedListener finish")
            } catch (e: Exception) {
                // A failure while starting is logged with its exception and not thrown out of the
                // callback.
                logWithTag("OnPreparedListener error", e)
                e.printStackTrace()
            }
        }

    /**
     * MediaPlayer.OnCompletionListener
     */
    private val mCompletionListener: MediaPlayer.OnCompletionListener = MediaPlayer.OnCompletionListener {
        logWithTag("OnCompletionListener")
        if (looping) {
        }
    }

    fun setVideoURI(
        uri: Uri,
        group: Int,
        looping: Boolean,
    ) {
        this.looping = looping
        groupIndex = group
        setVideoURI(uri)
        logWithTag("setVideoUri isLooping = $looping")
    }
}
