/*
 * Wraps an EditText and a clear button, inflated from one layout, inside a FrameLayout; every
 * constructor runs the same inflation. An internal TextWatcher hides the button while the field is
 * empty and forwards afterTextChanged to any watcher set through setTextWatcher. Tapping the
 * button empties the field and then notifies the clear-click listener. The accessors look up child
 * views by id on each call instead of caching them, so they work only once construction has added
 * the inflated layout.
 */
package dk.alvelor.mymoviesforandroidcore.ui.common

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import dk.alvelor.mymovies3forandroidfree.R

/**
 * Text field with a button that clears its content, exposing a TextWatcher for text changes
 */
class EditTextWithClearButton : FrameLayout {
    /**
     * Outer watcher, read afresh at every text change by ClearButtonTextWatcher. Only
     * afterTextChanged is forwarded to it.
     */
    private var textWatcher: TextWatcher? = null
    private var clearClickListener: View.OnClickListener? = null

    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initView(context)
    }

    private fun initView(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing this view as root with attachToRoot false yields FrameLayout layout params
        // without attaching. The params can then be forced to match parent before addView.
        val includeLayout = inflater.inflate(R.layout.mymovies_edit_text, this, false)
        val edit = includeLayout.findViewById<EditText>(R.id.mymovies_edit_text_edit)
        val clearButton = includeLayout.findViewById<TextView>(R.id.mymovies_edit_text_clear)
        edit.addTextChangedListener(ClearButtonTextWatcher(clearButton, this))
        clearButton.setOnClickListener {
            // setText fires afterTextChanged first, so the button hides and the outer watcher sees
            // the empty text before the clear listener runs.
            edit.setText("")
            if (clearClickListener != null) {
                clearClickListener!!.onClick(clearButton)
            }
        }

        val params = includeLayout.layoutParams
        params.width = FrameLayout.LayoutParams.MATCH_PARENT
        params.height = FrameLayout.LayoutParams.MATCH_PARENT
        includeLayout.layoutParams = params

        addView(includeLayout)
    }

    /**
     * Holds the outer view rather than a copy of its watcher, so a watcher set or cleared later
     * still takes effect.
     */
    private class ClearButtonTextWatcher(private val clearButton: TextView, private val button: EditTextWithClearButton) : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

        override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

        override fun afterTextChanged(editable: Editable) {
            // Empty text hides the button, and any character shows it again.
            clearButton.visibility = if (editable.isEmpty())
                View.GONE
            else
                View.VISIBLE
            val watcher = button.textWatcher
            if (watcher != null) {
                watcher.afterTextChanged(editable)
            }
        }
    }

    fun getEditText(): EditText {
        return findViewById(R.id.mymovies_edit_text_edit)
    }

    fun getText(): String {
        val edit = findViewById<EditText>(R.id.mymovies_edit_text_edit)
        return edit.text.toString()
    }

    /**
     * Afterwards, clearing and typing still update the field and the button's visibility but reach
     * no outside listener.
     */
    fun clearListeners() {
        clearClickListener = null
        textWatcher = null
    }

    fun setHint(hint: String) {
        val edit = findViewById<EditText>(R.id.mymovies_edit_text_edit)
        edit.hint = hint
    }

    /**
     * Requires the container background to be a LayerDrawable with two GradientDrawable layers
     * under these ids, both filled with the same colour. Call it before clearBackground, which
     * sets that background to null.
     */
    fun setClearButtonColor(color: Int) {
        val linear = findViewById<LinearLayout>(R.id.mymovies_edit_text)
        val layerDrawable = linear.background as LayerDrawable
        var shape = layerDrawable.findDrawableByLayerId(R.id.mymovies_edit_text_shapeitem1) as GradientDrawable
        shape.setColor(color)
        shape = layerDrawable.findDrawableByLayerId(R.id.mymovies_edit_text_shapeitem2) as GradientDrawable
        shape.setColor(color)
    }

    fun clearBackground() {
        val linear = findViewById<LinearLayout>(R.id.mymovies_edit_text)
        linear.background = null
    }

    fun setText(text: String) {
        val edit = findViewById<EditText>(R.id.mymovies_edit_text_edit)
        edit.setText(text)
    }

    fun setClearClickListener(clearClickListener: View.OnClickListener) {
        this.clearClickListener = clearClickListener
    }

    fun setTextWatcher(textWatcher: TextWatcher) {
        this.textWatcher = textWatcher
    }
}
