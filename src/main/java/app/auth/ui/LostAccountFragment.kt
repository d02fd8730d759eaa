/*
 * Asks for an email address and, when it is not empty, starts a LostPasswordTask with it on the
 * AsyncTask thread pool. The request can start from the toolbar Submit item or from the keyboard's
 * done action on the email field. Both paths call submitEmail, which first hides the keyboard. An
 * empty field shows a non-cancelable alert instead of starting the task.
 */
package app.auth.ui

import android.app.AlertDialog
import android.content.DialogInterface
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
import account.LostPasswordTask
import app.util.BaseFragment
import app.util.FragmentRouter
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.common.FloatingHintEditText
import java.lang.ref.WeakReference

class LostAccountFragment : BaseFragment() {

    private var emailField: FloatingHintEditText? = null
    override fun getTitleResId(): Int = R.string.lost_account
    override fun getScreen(): FragmentRouter.Screen = FragmentRouter.Screen.LOST_ACCOUNT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Required for onPrepareOptionsMenu to be called and add the Submit item.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.lost_account_fragment, container, false)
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
            // Only Submit remains after the clear. The block is skipped while detached, because
            // getString needs a context.
            menu.clear()
            menu.add(0, R.id.action_bar_btn_submit, 0, getString(R.string.submit))
                .setOnMenuItemClickListener { onSubmitMenuClick(item = it) }
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    override fun onResume() {
        super.onResume()
        var activity = this.activity as? MainBaseActivity
        activity?.showToolbar()
        activity?.closeDrawerLocked()
    }

    private fun initViews(rootView: View) {
        // The cast throws if R.id.email is missing or is another view type, so the layout must
        // provide this field.
        emailField = rootView.findViewById<View>(R.id.email) as FloatingHintEditText
        emailField!!.setOnEditorActionListener { v, actionId, event -> onEmailEditorAction(v, actionId, event) }
    }

    private fun submitEmail() {
        val activity = this.activity as? MainBaseActivity
        // The keyboard is hidden before either outcome, whether the alert or the task start.
        activity?.hideKeyboardIfFocused()
        // Null or empty text both count as empty here.
        if (TextUtils.isEmpty(emailField?.text)) {
            AlertDialog.Builder(this.activity)
                    .setMessage(R.string.fill_all_fields)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok)) { dialog, whichButton -> dismissDialog(dialog, whichButton) }
                    .create()
                    .show()

            return
        }
        val email = emailField?.text.toString()
        // Only a weak reference to the fragment goes to the task, so the task's reference does not
        // keep a detached fragment alive. The task runs on the shared pool rather than the serial
        // default executor.
        val lostPasswordTask = LostPasswordTask(WeakReference(this), email)
        lostPasswordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun onEmailEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE)
            submitEmail()
        // False keeps the done key unconsumed, so the editor's default handling still follows
        // submitEmail.
        return false
    }

    private fun onSubmitMenuClick(item: MenuItem): Boolean {
        submitEmail()
        return true
    }

    private fun dismissDialog(dialog: DialogInterface, whichButton: Int) {
        // Closes the alert from its OK button. The back key cannot close it, because the builder
        // set it non-cancelable.
        dialog.cancel()
    }
}
