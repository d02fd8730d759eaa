/*
 * Edits a single piece of text and hands the outcome back to the previous screen in a result
 * bundle. readArguments takes a title resource, the initial text and an opaque tag in onCreate.
 * onCreateView then puts that text into the field, and onResume focuses the field and asks for the
 * soft keyboard. Choosing Done stores the tag, Cancelled false and the typed text, then pops back.
 * If getExtraArgs is asked before any result exists, it builds a cancelled bundle that holds only
 * the tag.
 */
package app.util

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.annotation.StringRes
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.io.Serializable

class EditTextFragment : BaseFragment(), Validator {

    @StringRes
    private var fragmentTitleStringResId = R.string.empty_string
    private var initialText = ""
    /**
     * Copied unchanged into every result bundle, so the caller can tell which edit a result
     * answers.
     */
    private var tag: Serializable? = null
    private var resultBundle: Bundle? = null

    private var editText: EditText? = null

    override fun getScreen(): FragmentRouter.Screen? = FragmentRouter.Screen.EDIT_TEXT

    /**
     * A caller reading the result without Done having been chosen gets a cancelled result rather
     * than null.
     */
    override fun getExtraArgs(): Bundle? {
        if (resultBundle == null) {
            cancel()
        }
        return resultBundle
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        readArguments()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val fragmentView = inflater.inflate(R.layout.edit_text_fragment, container, false)
        bindEditText(fragmentView)
        return fragmentView
    }

    private fun cancel() {
        resultBundle = Bundle()
        resultBundle!!.putSerializable(ResultKey.Tag.name, tag)
        resultBundle!!.putBoolean(ResultKey.Cancelled.name, true)
    }

    override fun onPause() {
        super.onPause()
        (activity as? MainBaseActivity)?.hideKeyboardIfFocused()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        activity ?: return

        // Existing items are removed so that Done is the only action shown while this screen is
        // up.
        menu.clear()

        menu.add(0, R.id.action_bar_btn_done, 0, getString(R.string.done))
                .setOnMenuItemClickListener(this::onDoneSelected)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onResume() {
        super.onResume()

        editText ?: return

        // Focus is requested before the keyboard is shown so that the soft input has a focused
        // target. Without an input method service, only the focus step happens.
        editText!!.run {
            // Set focus
            requestFocusFromTouch()

            // Display keyboard
            (this@EditTextFragment.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.run {
                showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    private fun onDoneSelected(item: MenuItem): Boolean {
        returnResult()
        return true
    }

    private fun returnResult() {
        resultBundle = Bundle()

        // A missing field gives an empty string, so ResultText is present in every result that is
        // not cancelled.
        val resultText = editText?.text?.toString() ?: ""

        resultBundle!!.run {
            putSerializable(ResultKey.Tag.name, tag)
            putBoolean(ResultKey.Cancelled.name, false)
            putString(ResultKey.ResultText.name, resultText)
        }

        // Return to parent fragment
        (activity as? MainBaseActivity)?.popBackIfNotCollection(this)
    }

    override fun getTitleResId() = fragmentTitleStringResId

    override fun validate(): Boolean {
        // Return true if validated, false if not
        return false
    }

    private fun bindEditText(view: View) {
        editText = view.findViewById(R.id.edit_text)
        editText!!.setText(initialText)
    }

    /**
     * This runs from onCreate before onCreateView, so initialText is already set when bindEditText
     * copies it into the field.
     */
    private fun readArguments() {
        fragmentTitleStringResId = arguments?.getInt(ArgumentKey.FragmentTitleStringResId.name)
                ?: R.string.empty_string
        initialText = arguments?.getString(ArgumentKey.InitialText.name) ?: ""
        tag = arguments?.getSerializable(ArgumentKey.Tag.name)
    }

    enum class ArgumentKey {
        Tag, FragmentTitleStringResId, InitialText
    }

    enum class ResultKey {
        Tag, ResultText, Cancelled
    }
}
