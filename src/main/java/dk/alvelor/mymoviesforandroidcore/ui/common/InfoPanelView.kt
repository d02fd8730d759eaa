/*
 * Info panel pairing a hint text with a button whose label can be set before or after inflation.
 * The setters always store the value, and they also write it to the view once the views are bound.
 * onFinishInflate binds the child views by id and applies whatever values were stored before then.
 */
package dk.alvelor.mymoviesforandroidcore.ui.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import dk.alvelor.mymovies3forandroidfree.R

class InfoPanelView : LinearLayout {


    private var hintButtonText: TextView? = null
    private var hintTextView: TextView? = null
    private var hintButton: RelativeLayout? = null
    private var hintText: String? = null
    private var buttonText: String? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    private fun bindViews() {
        hintTextView = findViewById(R.id.info_hint_text)
        hintButton = findViewById(R.id.info_hint_button)
        hintButtonText = findViewById(R.id.info_hint_button_text)
        hintButtonText!!.text = buttonText
        hintTextView!!.text = hintText
    }

    /**
     * A null label is stored but leaves a bound view's text unchanged.
     */
    fun setButtonText(buttonText: String?) {
        if (buttonText != null && hintButtonText != null) {
            hintButtonText!!.text = buttonText
        }
        this.buttonText = buttonText
    }

    fun setHintText(hintText: String?) {
        if (hintText != null && hintTextView != null) {
            hintTextView!!.text = hintText
        }
        this.hintText = hintText
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        bindViews()
    }

    /**
     * Does nothing before onFinishInflate, because hintButton is still null and the listener is
     * not kept for later.
     */
    fun setHintButtonClickListener(listener: View.OnClickListener?) {
        hintButton?.setOnClickListener(listener)
    }

}
