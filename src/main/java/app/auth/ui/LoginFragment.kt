/*
 * Collects a username and password, checks that neither is empty, and passes them with the
 * post-login action to a LoginTask on the AsyncTask thread pool. In onCreate, the arguments set
 * the toolbar title resource and that action. onCreateView then wires up the fields and the
 * lost-account link. Login can start from the toolbar Done item or from the keyboard's done action
 * on the password field, and both go through attemptLogin. The link opens the LOST_ACCOUNT screen
 * through the hosting MainBaseActivity.
 */
package app.auth.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Paint
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import account.LoginTask
import app.util.BaseFragment
import app.util.FragmentRouter
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.common.FloatingHintEditText
import java.lang.ref.WeakReference

class LoginFragment : BaseFragment() {

    /**
     * Title resource returned by getTitleResId, replaced in readArguments during onCreate.
     */
    private var titleResId3 = R.string.empty_string
    private var usernameField: FloatingHintEditText? = null
    private var passwordField: FloatingHintEditText? = null
    /**
     * Passed unchanged to every LoginTask that attemptLogin starts.
     */
    private var afterDoneAction = LoginAction.NoAction

    /**
     * Returned by getExtraArgs. It is assigned only through this property or setExtraArgs, never
     * from the fragment's arguments.
     */
    var extraArgs2: Bundle? = null

    override fun getExtraArgs(): Bundle? = extraArgs2

    fun setExtraArgs(args: Bundle?) {
        extraArgs2 = args
    }

    override fun getScreen(): FragmentRouter.Screen = FragmentRouter.Screen.LOGIN
    override fun getTitleResId(): Int = titleResId3

    enum class LoginArgument {
        FragmentTitleStringResId,
        ActionAfterDoneBeforeClose
    }

    enum class LoginAction {
        NoAction,
        ForLogIn,
        ForCopyCollection,
        ForTempUser,
        ForCreateUser
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so onPrepareOptionsMenu is called to add the Done item.
        setHasOptionsMenu(true)
        readArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.login_fragment, container, false)
        initViews(rootView)
        return rootView
    }

    override fun onPause() {
        super.onPause()
        val activity = this.activity as? MainBaseActivity
        activity?.hideKeyboardIfFocused()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        if (activity != null) {
            // Clearing first leaves Done as the only item in the menu. The whole block is skipped
            // while detached, because getString needs a context.
            menu.clear()
            menu.add(0, R.id.action_bar_btn_done, 0, getString(R.string.done))
                .setOnMenuItemClickListener { onSubmitMenuClick(it) }
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    override fun onResume() {
        super.onResume()
        val activity = this.activity as? MainBaseActivity
        activity?.showToolbar()
        activity?.closeDrawerLocked()
    }

    private fun initViews(rootView: View) {
        usernameField = rootView.findViewById(R.id.username)
        passwordField = rootView.findViewById(R.id.password)
        // The double-bang throws if the layout lacks R.id.password, so this field is required
        // while the lost-account link below is optional.
        passwordField!!.setOnEditorActionListener { v, actionId, event -> onPasswordEditorAction(v, actionId, event) }
        val lostAccount = rootView.findViewById<TextView>(R.id.lost_account)
        // When the layout has the link, it gets a trailing question mark, an underline and a click
        // handler that opens the lost-account screen.
        if (lostAccount != null) {
            lostAccount.text = getString(R.string.lost_account) + "?"
            lostAccount.paintFlags = lostAccount.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            lostAccount.setOnClickListener { onLostAccountClick(v = it) }
        }
    }

    private fun readArguments() {
        val arguments = this.arguments
        // If arguments exist but lack this key, Bundle.getInt returns 0. The empty-string resource
        // is used only when there are no arguments at all.
        titleResId3 = arguments?.getInt(LoginArgument.FragmentTitleStringResId.name) ?: R.string.empty_string
        // Without a LoginAction under ActionAfterDoneBeforeClose, NoAction is used.
        afterDoneAction = arguments?.getSerializable(LoginArgument.ActionAfterDoneBeforeClose.name) as? LoginAction ?: LoginAction.NoAction
    }

    private fun attemptLogin() {
        // TextUtils.isEmpty is true for null or blank text, so a missing or empty field shows a
        // non-cancelable alert and no task starts.
        if (TextUtils.isEmpty(usernameField?.text) || TextUtils.isEmpty(passwordField?.text)) {
            AlertDialog.Builder(activity)
                .setMessage(R.string.fill_all_fields)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok)) { dialog, which -> dismissDialog(dialog, which) }
                .create()
                .show()
            return
        }
        // The fragment goes to the task as a WeakReference, so the task's own reference does not
        // keep it alive. THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it on
        // the serial default executor.
        val loginTask = LoginTask(WeakReference(this), usernameField?.text.toString(), passwordField?.text.toString(), afterDoneAction)
        loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun onPasswordEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE)
            attemptLogin()
        // Returning false leaves the event unconsumed, so the editor's default done handling still
        // runs after attemptLogin.
        return false
    }

    private fun onLostAccountClick(v: View) {
        val activity = this.activity as? MainBaseActivity
        activity?.showFragment(FragmentRouter.Screen.LOST_ACCOUNT)
    }

    private fun onSubmitMenuClick(item: MenuItem): Boolean {
        attemptLogin()
        // Returning true marks the menu click as handled.
        return true
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        // The alert was built non-cancelable, so back or an outside touch cannot close it and this
        // OK handler is the way out.
        dialog.cancel()
    }
}
