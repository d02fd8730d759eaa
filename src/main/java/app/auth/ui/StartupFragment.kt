/*
 * Shows the start screen, where the user can log in, register, sign in with Facebook, recover an
 * account, open help, or try the app without an account. All choices are wired up in bindButtons
 * when the view is created. Most of them open another screen through the hosting MainBaseActivity.
 * Facebook login and temporary-user creation finish in background tasks that hold only a weak
 * reference to this fragment. Each time the screen resumes it hides the toolbar, locks the drawer
 * closed, and may show a one-time info dialog.
 */
package app.auth.ui

import android.app.AlertDialog
import android.graphics.Paint
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import account.FacebookLoginTask
import account.TempUserTask
import app.auth.ui.LoginFragment.LoginAction
import app.auth.ui.LoginFragment.LoginArgument
import app.core.AppSettings
import app.core.LocalizedStrings
import app.core.SupportUrls
import purchase.PurchaseManager
import app.util.BaseFragment
import app.util.ErrorDialog
import app.util.FragmentRouter
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookAuthorizationException
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.lang.ref.WeakReference

class StartupFragment : BaseFragment() {

    /**
     * showProgress is true only for the first attempt from the button, so the automatic retry
     * after logout does not show a second wait message.
     */
    private fun performFacebookLogin(showProgress: Boolean) {
        if (showProgress) {
            (activity as? MainBaseActivity)?.showWaitMessage()
        }

        (activity as? MainBaseActivity)?.setFacebookCallbackManager(CallbackManager.Factory.create())
        // A new callback manager is stored on the activity before the callback is registered, so
        // each login attempt has its own manager.
        LoginManager.getInstance().registerCallback((activity as? MainBaseActivity)?.getFacebookCallbackManager(), object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {

                (activity as? MainBaseActivity)?.dismissProgress()

                // The task gets only the access token string and a weak reference, so it does not
                // keep this fragment from being garbage collected while it runs.
                FacebookLoginTask(WeakReference(this@StartupFragment), loginResult.accessToken.token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }

            override fun onError(exception: FacebookException) {
                (activity as? MainBaseActivity)?.dismissProgress()
                // An authorization error is never shown to the user. If no access token is
                // current, this error leads to neither a dialog nor a retry.
                if (exception is FacebookAuthorizationException) {
                    // A stale session is still active: log out and retry the login
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut()
                        // The retry is made after logOut, so the new attempt does not reuse the
                        // session that just failed.
                        performFacebookLogin(false)
                    }
                } else {
                    // Every other Facebook error is shown as a dialog with the exception message.
                    ErrorDialog(activity, exception.message.toString())
                }
            }

            // A cancelled login only closes the wait message and leaves the user on this screen.
            override fun onCancel() {
                (activity as? MainBaseActivity)?.dismissProgress()
            }
        })
        // Only the "email" read permission is requested. The result comes back through the
        // callback registered above, so registration must happen before this call.
        LoginManager.getInstance().logInWithReadPermissions(activity, listOf("email"))
    }


    private fun bindButtons(fragmentView: View) {

        fragmentView.findViewById<TextView>(R.id.lost_account)?.let {
            // The string resource gets a question mark appended, and the link is underlined so it
            // looks clickable.
            it.text = getString(R.string.lost_account) + "?"
            it.paintFlags = it.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            it.setOnClickListener {
                (activity as? MainBaseActivity)?.showFragment(FragmentRouter.Screen.LOST_ACCOUNT)
            }
        }

        fragmentView.findViewById<TextView>(R.id.help_and_support)?.let {
            it.paintFlags = it.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            it.setOnClickListener {
                val bundle = Bundle().apply {
                    // The support URL depends on the current language and the theme's URL colour
                    // name. The flag lets the web view go back through its own history.
                    putString("URL_TO_SHOW", SupportUrls.supportUrl(LocalizedStrings.language2, AppSettings.getInstance().currentApplicationTheme.mUrlColorName))
                    putBoolean("ALLOW_WEBVIEW_BACK_NAVIGATION", true)
                }
                (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.SHOW_URL, bundle)
            }
        }

        fragmentView.findViewById<TextView>(R.id.try_without_user_account)?.let {
            // The try-without-account link works only while PurchaseManager.isFreeLimited is true;
            // otherwise it is hidden.
            if (PurchaseManager.isFreeLimited) {

                it.paintFlags = it.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                it.setOnClickListener {
                    val tmpUserGuid = AppSettings.getInstance().getPreferences().getString("TEMP_USER_GUID", "")
                    val tmpPassword = AppSettings.getInstance().getPreferences().getString("TEMP_USER_PASSWORD", "")
                    // If a temporary user id and a password are both stored, the user is offered a
                    // relogin. If either one is empty, the user is asked to confirm trying without
                    // registration. Both dialogs end in createTempUser.
                    if (!TextUtils.isEmpty(tmpUserGuid) && !TextUtils.isEmpty(tmpPassword)) {
                        showReloginDialog()
                    } else {
                        showTryWithoutRegistrationDialog()
                    }
                }
            } else {
                it.visibility = View.GONE
            }
        }

        fragmentView.findViewById<Button>(R.id.log_in)?.let {
            it.setOnClickListener {
                val bundle = Bundle().apply {
                    // The argument keys are the enum constant names, so the login screen must read
                    // them with the same names.
                    putInt(LoginArgument.FragmentTitleStringResId.name, R.string.log_in)
                    putSerializable(LoginArgument.ActionAfterDoneBeforeClose.name, LoginAction.ForLogIn)
                }
                (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.LOGIN, bundle)
            }
        }

        fragmentView.findViewById<Button>(R.id.register)?.let {
            it.setOnClickListener {
                (activity as? MainBaseActivity)?.showFragment(FragmentRouter.Screen.REGISTER)
            }
        }

        fragmentView.findViewById<Button>(R.id.facebook_log_in)?.let {
            it.setOnClickListener {
                performFacebookLogin(true)
            }
        }
    }

    private fun showReloginDialog() {
        // This dialog has no cancel button. Only the positive button creates the temporary user.
        AlertDialog.Builder(context)
                .setMessage(R.string.dialog_message_relogin_temp_user)
                .setPositiveButton(R.string.ok) { dialog, which ->

                    createTempUser()

                }.create().show()
    }

    private fun showTryWithoutRegistrationDialog() {

        AlertDialog.Builder(context)
                .setTitle(R.string.are_you_sure)
                .setMessage(R.string.dialog_message_sure_try_without_registration)
                .setPositiveButton(R.string.yes) { _, _ ->

                    createTempUser()

                }.setNegativeButton(R.string.no, null)
                .create().show()

    }

    private fun showFreeInfoDialog() {
        // onResume can run after the fragment has lost its context, and the dialog builder needs a
        // context.
        if (context == null) return
        if (PurchaseManager.isFreeLimited) {
            // The flag is stored when the user presses OK or cancels the dialog. Until then, the
            // dialog appears again on every resume.
            if (!AppSettings.getInstance().getPreferences().getBoolean("MyMoviesFreeInfoDialogWasShown", false)) {
                AlertDialog.Builder(context)
                        .setTitle(R.string.my_movies)
                        .setMessage(R.string.dialog_my_movies_free_info)
                        .setCancelable(true)
                        .setOnCancelListener({
                            AppSettings.getInstance().getPreferences().edit().putBoolean("MyMoviesFreeInfoDialogWasShown", true).apply()
                        })
                        .setPositiveButton(R.string.ok) { _, _ ->

                            AppSettings.getInstance().getPreferences().edit().putBoolean("MyMoviesFreeInfoDialogWasShown", true).apply()
                        }
                        .create()
                        .show()
            }
        }
    }

    private fun createTempUser() {
        // The task runs on the shared thread pool and holds the fragment only weakly, so its
        // result can arrive after the fragment is gone.
        TempUserTask(WeakReference(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun getExtraArgs(): Bundle? {
        // The start screen hands no result back when it closes.
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.startup_fragment, container, false).apply {
            bindButtons(this)
        }
    }

    override fun onResume() {
        super.onResume()
        (activity as? MainBaseActivity)?.apply {
            // The start screen is shown without a toolbar and with the drawer locked closed.
            hideToolbar()
            closeDrawerLocked()
        }

        showFreeInfoDialog()
    }

    override fun getScreen(): FragmentRouter.Screen {
        return FragmentRouter.Screen.STARTUP
    }

    override fun getTitleResId(): Int {
        return R.string.empty_string
    }
}
