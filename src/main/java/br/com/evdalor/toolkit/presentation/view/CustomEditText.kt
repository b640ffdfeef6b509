package br.com.evdalor.toolkit.presentation.view

import android.content.Context
import android.content.res.ColorStateList
import android.support.v4.content.ContextCompat
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import br.com.evdalor.tookit.R
import br.com.evdalor.toolkit.core.util.EnhancedTextWatcher
import br.com.evdalor.toolkit.core.util.parseHtml

/**
 * [LinearLayout] which works adds a way to display error messages on an EditText.
 */
class CustomEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private var isErrorDisplayed: Boolean = false

    private lateinit var editText_input: EditText
    private lateinit var textView_errorMessage: TextView
    private var inputTextOriginalColor: ColorStateList? = null

    init {
        // Vertical, so the error message sits below the input.
        this.orientation = LinearLayout.VERTICAL
        clearContainerFormatting()
        // The inner EditText must exist before addView and before any public method runs. It also
        // receives the XML attrs, so attributes such as hint apply to the input.
        createEditTextInput(context, attrs, defStyleAttr)
        createTextViewErrorMessage(context)
        addView(editText_input)
        addView(textView_errorMessage)
    }

    /**
     * Forwarded because the container is not focusable, so clicks must be taken by the input.
     */
    override fun setOnClickListener(listener: View.OnClickListener?) { editText_input.setOnClickListener(listener) }

    /**
     * Draws the error message UI and its UI effects.
     */
    fun setError(message: String) {
        // Saved before turning red so that hideMessage can restore it; a second error keeps it.
        if (!isErrorDisplayed) inputTextOriginalColor = editText_input.textColors
        editText_input.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_dark))

        textView_errorMessage.text = message.parseHtml()
        textView_errorMessage.visibility = View.VISIBLE

        paintEditTextBorder(EditTextBorderColor.ERROR)
        // Set last, so the watcher only hides an error that is fully drawn.
        isErrorDisplayed = true
    }

    /**
     * Retrieves the value from [editText_input] as String
     */
    fun getText(): String = editText_input.text.toString()

    /**
     * Sets the text displayed on [editText_input]
     */
    fun setText(text: String) { this.editText_input.setText(text) }

    /**
     * Adds a [TextWatcher] to the [editText_input]
     */
    fun addTextChangedListener(listener: TextWatcher) { editText_input.addTextChangedListener(listener) }

    /**
     * Basic formatting settings to make this layout only work as a container
     */
    private fun clearContainerFormatting() {
        // The container draws nothing itself, so the inner EditText provides the visible border
        // and padding.
        this.setPadding(0, 0, 0, 0)
        this.isFocusable = false

        this.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
            .apply {
                setMargins(0, 0, 0, 0)
            }

        this.setBackgroundResource(0)
    }

    /**
     * Initializes the [editText_input]
     */
    private fun createEditTextInput(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        editText_input = EditText(context, attrs, defStyleAttr)
        setEditTextInputTextWatcher()
    }

    /**
     * Initializes the [textView_errorMessage]
     */
    private fun createTextViewErrorMessage(context: Context) {
        textView_errorMessage = TextView(context)
        textView_errorMessage.apply {
            isFocusable = false
            setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_dark))
            setTextViewErrorMessageMargins()
            visibility = View.GONE
        }
    }

    /**
     * Adds a [TextWatcher] to the [editText_input] to grant we can hide
     * the error message whenever that field is used.
     */
    private fun setEditTextInputTextWatcher() {
        editText_input.addTextChangedListener(object : EnhancedTextWatcher() {
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                // Any change hides the error, including setText called from code, so setText after
                // setError clears it.
                if (isErrorDisplayed) hideMessage()
            }
        })
    }

    /**
     * Adds a dp defined margin to the error message
     */
    private fun setTextViewErrorMessageMargins() {
        textView_errorMessage.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // getDimension converts the dp resource to pixels, and the result is truncated to an
            // Int.
            setMargins(0, resources.getDimension(R.dimen.custom_edit_text_error_message_top_margin).toInt(), 0, 0)
        }
    }

    /**
     * Hides the error message and restores the input style
     */
    private fun hideMessage() {
        editText_input.setTextColor(inputTextOriginalColor)
        textView_errorMessage.visibility = View.GONE
        // Cleared so stale HTML is not kept while the view is hidden.
        textView_errorMessage.text = ""
        this.paintEditTextBorder(EditTextBorderColor.NORMAL)
        isErrorDisplayed = false
    }

    /**
     * Method responsible to select the kid of background which should be used on [editText_input]
     */
    private fun paintEditTextBorder(type: EditTextBorderColor) {
        // setBackgroundResource replaces the padding with the drawable's padding, so the current
        // values are saved and reapplied afterwards.
        val bottom = editText_input.paddingBottom
        val top = editText_input.paddingTop
        val right = editText_input.paddingRight
        val left = editText_input.paddingLeft

        when (type) {
            EditTextBorderColor.NORMAL -> editText_input.setBackgroundResource(R.drawable.shape_text_view_border)
            EditTextBorderColor.ERROR -> editText_input.setBackgroundResource(R.drawable.shape_text_view_border_error)
        }

        editText_input.setPadding(left, top, right, bottom)
    }

    enum class EditTextBorderColor {
        NORMAL,
        ERROR
    }
}
