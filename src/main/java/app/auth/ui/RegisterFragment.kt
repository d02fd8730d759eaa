/*
 * Builds the account-creation form from six text fields and a newsletter check box, and checks
 * them when the toolbar's Done item is tapped. Checks run in order and only the first failure is
 * shown in a dialog that must be dismissed with OK. When all pass, the values go to
 * CreateUserTask, run on the shared thread pool and holding this fragment only weakly.
 */
package app.auth.ui

import android.app.AlertDialog
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import account.CreateUserTask
import app.util.BaseFragment
import app.util.FragmentRouter
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.lang.ref.WeakReference

/**
 * The REGISTER screen the start screen's register button opens: creates an account with the
 * service (CreateUserTask), which then logs in with it (LoginTask, ForCreateUser).
 */
class RegisterFragment : BaseFragment() {

    /**
     * All form fields stay null until onCreateView binds them.
     */
    private var usernameField: EditText? = null
    private var passwordField: EditText? = null
    private var confirmPasswordField: EditText? = null
    private var fullNameField: EditText? = null
    private var emailField: EditText? = null
    private var confirmEmailField: EditText? = null
    private var newsletterBox: CheckBox? = null

    override fun getScreen(): FragmentRouter.Screen = FragmentRouter.Screen.REGISTER
    override fun getTitleResId(): Int = R.string.create_account

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for onPrepareOptionsMenu to be called at all.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.register_fragment, container, false)
        usernameField = rootView.findViewById(R.id.register_username)
        passwordField = rootView.findViewById(R.id.register_password)
        confirmPasswordField = rootView.findViewById(R.id.register_confirm_password)
        fullNameField = rootView.findViewById(R.id.register_full_name)
        emailField = rootView.findViewById(R.id.register_email)
        confirmEmailField = rootView.findViewById(R.id.register_confirm_email)
        newsletterBox = rootView.findViewById(R.id.register_newsletter)
        return rootView
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        if (activity != null) {
            // Clears the menu first so Done is the only item. The listener returns true to consume
            // the tap.
            menu.clear()
            menu.add(0, R.id.action_bar_btn_done, 0, getString(R.string.done))
                .setOnMenuItemClickListener { attemptRegister(); true }
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    override fun onResume() {
        super.onResume()
        // Under any other activity type the toolbar and drawer are left as they are.
        val activity = this.activity as? MainBaseActivity
        activity?.showToolbar()
        activity?.closeDrawerLocked()
    }

    override fun onPause() {
        super.onPause()
        (activity as? MainBaseActivity)?.hideKeyboardIfFocused()
    }

    /** Same checks as the temporary user's registration in EditProfileFragment. */
    fun attemptRegister() {
        // The newsletter box is not in this list, so leaving it unchecked never blocks
        // registration.
        val fields = listOf(usernameField, passwordField, confirmPasswordField, fullNameField, emailField, confirmEmailField)
        // A null field counts as empty, because TextUtils.isEmpty(null) is true.
        if (fields.any { TextUtils.isEmpty(it?.text) }) {
            showMessage(R.string.fill_all_fields)
            return
        }
        // The comparison is exact and case-sensitive: "Abc" against "abc" fails.
        if (passwordField?.text.toString() != confirmPasswordField?.text.toString()) {
            showMessage(R.string.wrong_confirm_password)
            return
        }
        if (emailField?.text.toString() != confirmEmailField?.text.toString()) {
            showMessage(R.string.wrong_confirm_email)
            return
        }
        // THREAD_POOL_EXECUTOR runs the task in parallel instead of on AsyncTask's default serial
        // executor.
        CreateUserTask(WeakReference(this), usernameField?.text.toString(), passwordField?.text.toString(),
                fullNameField?.text.toString(), emailField?.text.toString(), newsletterBox?.isChecked == true)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun showMessage(messageResId: Int) {
        // Not cancelable, so only OK closes it.
        AlertDialog.Builder(activity)
            .setMessage(messageResId)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.ok)) { dialog, _ -> dialog.cancel() }
            .create()
            .show()
    }
}
