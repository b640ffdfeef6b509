/*
 * Shows a popup whose title and message are colored by severity, then hides it after a timeout.
 * The constructor inflates the layout, starts hidden and reads the allowManualExit and timeout
 * attributes before wiring the close icon, which depends on them. Each show sets colors and text,
 * makes the view visible and schedules a delayed hide on a Handler. The close icon or the caller
 * can also call hide. On API 21 and above, a rectangular outline matching the view's size gives
 * the popup its shadow.
 */
package br.com.evdalor.toolkit.presentation.view

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Outline
import android.os.Build
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView

import br.com.evdalor.tookit.R
import br.com.evdalor.toolkit.core.util.parseHtml
import br.com.evdalor.toolkit.domain.entity.NotificationPopupSeverity

class NotificationPopup @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Delay in milliseconds before the automatic hide; it stays 4000 unless the timeout attribute
     * selects the short value.
     */
    private var defaultTimeout: Long = TIMEOUT_LONG
    private var allowManualExit: Boolean = true
    /**
     * A single Runnable instance, so a pending hide can be cancelled with removeCallbacks.
     */
    private val hidePopup = Runnable { hide() }
    private var closeHandler: Handler? = null

    init {
        View.inflate(context, R.layout.top_notification_popup, this)
        // Starts gone, so the popup takes no space until show is called.
        hide()
        parseAttributes(attrs)
        setupHidePopupButton()
    }

    private fun parseAttributes(attrs: AttributeSet?) {
        context.theme.obtainStyledAttributes(attrs, R.styleable.NotificationPopup, 0, 0)?.let {
            allowManualExit = it.getBoolean(R.styleable.NotificationPopup_allowManualExit, true)

            // Timeout enum value 0 maps to 4000 ms and 1 maps to 200 ms; any other value keeps the
            // 4000 ms default set in the field.
            when (it.getInt(R.styleable.NotificationPopup_timeout, 0)) {
                0 -> defaultTimeout = TIMEOUT_LONG
                1 -> defaultTimeout = TIMEOUT_SHORT
            }
            // Returns the TypedArray to its pool; reading from it after this point is not allowed.
            it.recycle()
        }
    }

    private fun setupHidePopupButton() {
        // When manual exit is off, the close icon is removed from the layout; otherwise, tapping
        // it hides the popup at once.
        if (!allowManualExit) findViewById<ImageView>(R.id.imageView_closeIcon).visibility = View.GONE
        else findViewById<ImageView>(R.id.imageView_closeIcon).setOnClickListener { hide() }
    }

    fun show(severity: NotificationPopupSeverity, title: String, message: String) {
        setSeverityLayout(severity)
        setContent(title, message)
        visibility = View.VISIBLE
        scheduleClosePopup()
    }

    private fun scheduleClosePopup() {
        // Handler() binds to the calling thread's Looper, so show must be called from a thread
        // that has one, such as the main thread. A hide still pending from an earlier show is
        // cancelled, so each show gets its whole timeout.
        closeHandler?.removeCallbacks(hidePopup)
        closeHandler = Handler().apply { postDelayed(hidePopup, defaultTimeout) }
    }

    /**
     * Resolves both string resources first, then uses the String overload, so the popup shows
     * localized text.
     */
    fun show(severity: NotificationPopupSeverity, title: Int, message: Int) {
        val titleText = context.getString(title)
        val messageText = context.getString(message)
        show(severity, titleText, messageText)
    }

    fun hide() {
        visibility = View.GONE
        // Fill-after is cleared before clearAnimation so a finished animation does not keep
        // drawing its last frame.
        animation?.setFillAfter(false)
        clearAnimation()
    }


    /*
        VIEW SETTERS
     */

    private fun setSeverityLayout(severity: NotificationPopupSeverity) {
        when (severity) {
            NotificationPopupSeverity.WARNING -> setWarningLayout()
            NotificationPopupSeverity.ERROR -> setErrorLayout()
        }
    }

    private fun setContent(title: String, message: String) {
        findViewById<TextView>(R.id.textView_title).text = title
        // Only the message goes through parseHtml; the title is set as given.
        findViewById<TextView>(R.id.textView_message).text = message.parseHtml()
    }

    private fun setErrorLayout() {
        findViewById<ConstraintLayout>(R.id.constraintLayout_container).setBackgroundColor(ContextCompat.getColor(context, R.color.popupErrorBackground))
        findViewById<TextView>(R.id.textView_title).setTextColor(ContextCompat.getColor(context, R.color.popupErrorTextColor))
        findViewById<TextView>(R.id.textView_message).setTextColor(ContextCompat.getColor(context, R.color.popupErrorTextColor))
        DrawableCompat.setTint(findViewById<ImageView>(R.id.imageView_closeIcon).drawable, ContextCompat.getColor(context, R.color.popupErrorTextColor))
    }

    private fun setWarningLayout() {
        findViewById<ConstraintLayout>(R.id.constraintLayout_container).setBackgroundColor(ContextCompat.getColor(context, R.color.popupWarningBackground))
        findViewById<TextView>(R.id.textView_title).setTextColor(ContextCompat.getColor(context, R.color.popupWarningTextColor))
        findViewById<TextView>(R.id.textView_message).setTextColor(ContextCompat.getColor(context, R.color.popupWarningTextColor))
        DrawableCompat.setTint(findViewById<ImageView>(R.id.imageView_closeIcon).drawable, ContextCompat.getColor(context, R.color.popupWarningTextColor))
    }


    /*
        OUTLINE PROVIDER (Shadow)
     */

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The outline is rebuilt on each size change, so the shadow covers the current full
            // width and height.
            outlineProvider = CustomOutline(w, h)
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private inner class CustomOutline(internal var width: Int, internal var height: Int) : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            outline.setRect(0, 0, width, height)
        }
    }

    companion object {
        private const val TIMEOUT_LONG = 4000L
        private const val TIMEOUT_SHORT = 200L
    }

}
