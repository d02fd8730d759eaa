/*
 * Shows a four-digit parental controls passcode screen that either sets a new passcode, typed
 * twice, or checks one against the stored value. onCreate reads the arguments, which choose the
 * mode and title and seed a result bundle that getExtraArgs returns. One EditText holds every
 * typed character. A TextWatcher copies each character into the digit boxes and uses the text
 * length to decide when to flip to the confirm page, compare, store or pop the screen. The
 * keyboard is shown on resume and whenever a digit box is tapped, and hidden on pause.
 */
package app.parental

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.widget.AppCompatEditText
import app.core.AppSettings
import app.util.BaseFragment
import app.util.FragmentRouter
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity

class PasscodeFragment : BaseFragment() {

    /**
     * The mode decides which digit boxes and flipper setupViews wires up, and how the watcher
     * reacts to the text length.
     */
    enum class Mode {
        CreatePasscode,
        CheckPasscode
    }

    /**
     * Their names serve as Bundle keys in readArguments, so a caller must build the arguments with
     * these same names.
     */
    enum class ArgumentKey {
        Mode,
        TitleStringResId,
        Tag,
        Data
    }

    /**
     * Their names key resultBundle. Mode, Tag and Data echo the arguments, so whoever reads the
     * result can tell which request it answers.
     */
    enum class ResultKey {
        Success,
        Mode,
        Tag,
        Data
    }


    private var passcodeInput: EditText? = null
    private var flipper: ViewFlipper? = null
    private var errorView: TextView? = null
    /**
     * Duration in milliseconds, applied to both the in and out flipper animations.
     */
    private val animationDuration = 700L

    /**
     * readArguments overwrites this default in onCreate, before onCreateView depends on it.
     */
    private var mode = Mode.CheckPasscode
    /**
     * Holds four boxes in check mode and eight in create mode. Box i shows character i of the
     * input, so boxes five to eight show the repeated entry.
     */
    private val digitViews = ArrayList<AppCompatEditText>()
    /**
     * Success starts false and is set true only when a passcode matches or is stored. getExtraArgs
     * returns this same instance.
     */
    private val resultBundle = Bundle()

    private var titleResId2 = R.string.parental_controls


    // ----------------------------------------------------------------------------------------------------------------
    // Life cycle
    // ----------------------------------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // Must run before onCreateView so that setupViews sees the final mode.
        readArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.passcode, container, false)

        setupViews(view)

        return view
    }

    override fun onPause() {
        super.onPause()

        val activity = activity as? MainBaseActivity

        activity?.hideKeyboardFor(passcodeInput)
    }

    override fun onResume() {
        super.onResume()

        val activity = activity as? MainBaseActivity

        if (activity != null) {
            // The keyboard targets the single input field, since the digit boxes only display its
            // characters.
            activity.showKeyboard(passcodeInput)
        }
    }


    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        if (activity == null) {
            return
        }

        // Removes any other items so that only Cancel is offered.
        menu.clear()

            // Cancel pops the screen without touching resultBundle, so Success stays false.
            menu.add(Menu.NONE, R.id.action_bar_btn_cancel, 0, getString(R.string.cancel))
                .setOnMenuItemClickListener {
                    val activity1 = activity as? MainBaseActivity
                    activity1?.popBackIfNotCollection(this@PasscodeFragment)
                    true
                }.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)




    }


    // ----------------------------------------------------------------------------------------------------------------
    // Inner GUI
    // ----------------------------------------------------------------------------------------------------------------

    private fun setupViews(view: View) {
        errorView = view.findViewById(R.id.error)

        passcodeInput = view.findViewById(R.id.passcode)
        passcodeInput!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {

                // With the text "12" and eight boxes, boxes 0 and 1 show 1 and 2 and the other six
                // are emptied, so deleting characters also clears boxes.
                for (i in digitViews.indices) {

                    if (s.length > i) {
                        digitViews[i].setText(s.subSequence(i, i + 1))
                    } else {
                        digitViews[i].setText("")
                    }
                }

                val activity: MainBaseActivity?

                when (mode) {
                    Mode.CreatePasscode -> {
                        // Four characters complete the first entry. The displayedChild check
                        // limits the flip to when the first page is showing.
                        if (s.length == 4 && flipper!!.displayedChild == 0) {

                            flipper!!.showNext() // Repeat passcode

                        } else if (s.length == 8) {

                            // Store value
                            val passCode = passcodeInput!!.text.toString().substring(0, 4)
                            // The first four characters are the passcode and the next four are the
                            // repeat. For example, "12341234" stores "1234", while "12341243"
                            // counts as a mismatch.
                            val repeat = passcodeInput!!.text.toString().substring(4, 8)
                            if (passCode == repeat) {
                                // Stored under the same key that check mode reads.
                                AppSettings.getInstance().preferences.edit().putString("key_parental_controls_passkey", passCode).apply()

                                resultBundle.putBoolean(ResultKey.Success.name, true)

                                val activity1 = getActivity()
                                activity = if (activity1 is MainBaseActivity) activity1 else null
                                // If the activity is not a MainBaseActivity, Success is already
                                // true but the screen stays open.
                                if (activity == null) {
                                    return
                                }
                                activity.popBackIfNotCollection(this@PasscodeFragment)
                            } else {
                                // On a mismatch the try-again message appears, the flipper
                                // advances and the input is cleared, so both entries must be typed
                                // again. Clearing re-enters this watcher with empty text, which
                                // blanks every box.
                                errorView!!.visibility = View.VISIBLE
                                flipper!!.showNext()
                                passcodeInput!!.setText("")
                            }
                        }
                    }
                    // Check mode compares as soon as four characters are present.
                    Mode.CheckPasscode -> if (s.length == 4) {

                        val passcode = passcodeInput!!.text.toString().substring(0, 4)
                        // When no passcode has been stored, "0000" is accepted.
                        val oldPasscode = AppSettings.getInstance().preferences.getString("key_parental_controls_passkey", "0000")
                        if ((oldPasscode ?: "0000") == passcode) {

                            resultBundle.putBoolean(ResultKey.Success.name, true)

                            val activity1 = getActivity()
                            activity = if (activity1 is MainBaseActivity) activity1 else null
                            activity?.popBackIfNotCollection(this@PasscodeFragment)
                        } else {
                            errorView!!.visibility = View.VISIBLE
                        }
                        // The input is cleared after either outcome so that a new attempt can be
                        // typed. The empty text this produces matches no branch.
                        passcodeInput!!.setText("")
                    }

                }

            }
        })

        // Cleared first so that a recreated view does not append boxes from an old layout.
        digitViews.clear()
        digitViews.add(view.findViewById(R.id.digit1))
        digitViews.add(view.findViewById(R.id.digit2))
        digitViews.add(view.findViewById(R.id.digit3))
        digitViews.add(view.findViewById(R.id.digit4))

        // Only create mode sets up the confirm boxes and the flipper. In check mode the flipper
        // stays null, and only the create branch of the watcher reads it.
        when (mode) {
            Mode.CreatePasscode -> {
                digitViews.add(view.findViewById(R.id.confirm_digit1))
                digitViews.add(view.findViewById(R.id.confirm_digit2))
                digitViews.add(view.findViewById(R.id.confirm_digit3))
                digitViews.add(view.findViewById(R.id.confirm_digit4))

                flipper = view.findViewById(R.id.flipper)

                val animationIn = AnimationUtils.loadAnimation(context, R.anim.push_left_in)
                animationIn.duration = animationDuration
                flipper!!.inAnimation = animationIn

                val animationOut = AnimationUtils.loadAnimation(context, R.anim.push_left_out)
                animationOut.duration = animationDuration
                flipper!!.outAnimation = animationOut

                errorView!!.text = getString(R.string.try_again)
            }
            Mode.CheckPasscode -> errorView!!.text = getString(R.string.wrong_passcode)
        }

        // Tapping any box raises the keyboard for the shared input field.
        for (digit in digitViews) {
            digit.setOnClickListener {
                val activity1 = activity as? MainBaseActivity
                activity1?.showKeyboard(passcodeInput)
            }
        }
    }


    // -----------------------------------------------------------------------------------------------------------------
    // Arguments
    // -----------------------------------------------------------------------------------------------------------------
    private fun readArguments() {
        // A missing argument, or one that is not a Mode, falls back to CheckPasscode.
        mode = arguments?.getSerializable(ArgumentKey.Mode.name) as? Mode ?: Mode.CheckPasscode
        titleResId2 = arguments?.getInt(ArgumentKey.TitleStringResId.name, R.string.parental_controls) ?: R.string.parental_controls

        // Result
        resultBundle.putBoolean(ResultKey.Success.name, false)
        // Tag may be null when the caller passed none. Data is copied as whatever Serializable was
        // given.
        resultBundle.putSerializable(ResultKey.Mode.name, mode)
        resultBundle.putString(ResultKey.Tag.name, arguments?.getString(ArgumentKey.Tag.name, null))
        resultBundle.putSerializable(ResultKey.Data.name, arguments?.getSerializable(ArgumentKey.Data.name))
    }

    // -----------------------------------------------------------------------------------------------------------------
    // BaseFragment
    // -----------------------------------------------------------------------------------------------------------------
    override fun getScreen(): FragmentRouter.Screen? {
        return FragmentRouter.Screen.PARENTAL_CONTROL_PASSCODE
    }

    override fun getTitleResId(): Int {
        // Either the title passed in the arguments or parental_controls.
        return titleResId2
    }

    override fun getExtraArgs(): Bundle? {
        // Success here is true only after a matched or stored passcode.
        return resultBundle
    }
}
