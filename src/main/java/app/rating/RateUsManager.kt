/*
 * Decides when to ask the user for a store rating and shows the prompt. showRateUsIfNeeded runs
 * the gate in shouldShowRateDialog, which reads counters and timestamps from the app preferences.
 * It then either requests the Play in-app review, when the store package is installed, or shows a
 * custom dialog. Failed in-app review requests are counted in preferences, and after
 * MAX_FAILED_ATTEMPTS the custom dialog is shown instead. markRated and resetRatingCounters stamp
 * the times that later gate checks compare against and clear the counters;
 * showProUserRateFreeDialog is a separate one-time prompt for paid builds.
 */
package app.rating

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import api.request.SyncManager
import app.core.AppSettings
import app.core.SupportUrls
import app.database.MovieDatabase
import app.settings.PreferenceKey
import purchase.PurchaseManager
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.gms.tasks.Task
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.util.Calendar
import java.util.GregorianCalendar

object RateUsManager {
    val proDays = 7
    private val PRO_MIN_OPENS = 20

    /**
     * Minimum selectedIndex for free builds that are not unlocked, set to twice
     * MyMoviesApp.versionOffset when the object is first initialised.
     */
    private val FREE_MIN_OPENS = MyMoviesApp.versionOffset * 2

    // No crashes
    private val CRASH_COOLDOWN_DAYS = 7

    // --- App launches / session counting ---
    private val MIN_TIMES_OPENED = 10

    // --- Cadence & limits ---
    private val DIALOG_COOLDOWN_DAYS = 90
    /**
     * Stored in-app review failure count at which onReviewFlowComplete switches to the custom
     * dialog.
     */
    private val MAX_FAILED_ATTEMPTS = 3

    /**
     * Returns true only if every check passes; the first failed check returns false at once, so
     * later preference reads are skipped.
     */
    private fun shouldShowRateDialog(activity: MainBaseActivity): Boolean {
        val purchaseManager = PurchaseManager.getInstance()

        // Amazon builds and active promotions never get a rating prompt.
        if (purchaseManager.isAmazonBuild()) return false

        if (purchaseManager.isPromoActive()) return false

        // Only show on Wi-Fi
        if (!SyncManager.getInstance().isWifiConnected(activity)) return false

        // Crash cooldown check
        val lastCrashTime = AppSettings.getInstance().getPreferences().getLong(
            PreferenceKey.RATE_US_LAST_TIME_CRASH_OCCURRED.name, Long.Companion.MIN_VALUE
        )
        // Shifts now back by CRASH_COOLDOWN_DAYS: a crash stamped three days ago is later than now
        // minus seven days, so the check returns false. Long.MIN_VALUE means no stamp was ever
        // written, and the check is skipped.
        val today = Calendar.getInstance()
        today.add(Calendar.DAY_OF_MONTH, -RateUsManager.CRASH_COOLDOWN_DAYS)
        if (lastCrashTime != Long.Companion.MIN_VALUE && today.timeInMillis < lastCrashTime) return false

        // Session Count Threshold
        val appOpens = AppSettings.getInstance().getPreferences()
            .getInt(PreferenceKey.RATE_US_TIMES_APP_WAS_OPENED.name, 0)
        // A missing counter reads as 0, which is below MIN_TIMES_OPENED; markRated and
        // resetRatingCounters both remove it.
        if (appOpens < RateUsManager.MIN_TIMES_OPENED) return false

        // Paid or unlocked builds also need selectedIndex of at least PRO_MIN_OPENS; with no
        // dbListener the value falls back to 0 and the prompt is blocked.
        if (purchaseManager.isPaidBuild() || purchaseManager.isUnlocked()) {
            if ((MovieDatabase.instance.dbListener?.selectedIndex ?: 0) < PRO_MIN_OPENS) {
                return false
            }
        }


        // Free builds that are not unlocked are blocked if the LTUWAEGP key exists at all,
        // whatever its value, or if either boolean flag is true. Otherwise they need selectedIndex
        // of at least FREE_MIN_OPENS.
        if (purchaseManager.isFreeBuild() && !purchaseManager.isUnlocked()) {
            if (AppSettings.getInstance().getPreferences().contains("LTUWAEGP")) {
                return false
            }

            if (AppSettings.getInstance().getPreferences().getBoolean("GPWAAE", false)) {
                return false
            }
            if (AppSettings.getInstance().getPreferences().getBoolean("MGPWAAE", false)) {
                return false
            }

            if ((MovieDatabase.instance.dbListener?.selectedIndex ?: 0) < FREE_MIN_OPENS) {
                return false
            }
        }

        // Last time rate us dialog showed
        val lastRateTime = AppSettings.getInstance().getPreferences().getLong(
            PreferenceKey.RATE_US_LAST_TIME_RATE_US_DIALOG_WAS_SHOWN.name,
            Long.Companion.MIN_VALUE
        )
        // Same window test as the crash check, over DIALOG_COOLDOWN_DAYS: a prompt stamped 30 days
        // ago is later than now minus 90 days and blocks, while one stamped 100 days ago does not.
        val time = Calendar.getInstance()
        time.add(Calendar.DAY_OF_MONTH, -RateUsManager.DIALOG_COOLDOWN_DAYS)
        if (lastRateTime != Long.Companion.MIN_VALUE && time.timeInMillis < lastRateTime) return false
        return true
    }


    /**
     * Runs on Not now. Stamping the crash time restarts the seven-day crash cooldown, and removing
     * the open and failure counters makes both counts start over; the 90-day dialog stamp is left
     * unchanged.
     */
    private fun resetRatingCounters() {
        AppSettings.getInstance().getPreferences().edit()
            .putLong(
                PreferenceKey.RATE_US_LAST_TIME_CRASH_OCCURRED.name,
                GregorianCalendar.getInstance().getTimeInMillis()
            )
            .remove(PreferenceKey.RATE_US_TIMES_APP_WAS_OPENED.name)
            .remove(PreferenceKey.RATE_US_TIMES_GOOGLE_INAPP_RATING_DIALOG_FAILED_TO_SHOW.name)
            .commit()
    }

    /**
     * Stamps both the crash time and the dialog-shown time with the current moment, so the 90-day
     * window governs the next prompt, and clears the same two counters as resetRatingCounters.
     */
    private fun markRated() {
        AppSettings.getInstance().getPreferences().edit()
            .putLong(
                PreferenceKey.RATE_US_LAST_TIME_CRASH_OCCURRED.name,
                GregorianCalendar.getInstance().getTimeInMillis()
            )
            .putLong(
                PreferenceKey.RATE_US_LAST_TIME_RATE_US_DIALOG_WAS_SHOWN.name,
                GregorianCalendar.getInstance().getTimeInMillis()
            )
            .remove(PreferenceKey.RATE_US_TIMES_APP_WAS_OPENED.name)
            .remove(PreferenceKey.RATE_US_TIMES_GOOGLE_INAPP_RATING_DIALOG_FAILED_TO_SHOW.name)
            .commit()
    }

    /**
     * Inflates the custom layout and wires its two text views as buttons after show(). Cancelling
     * the dialog with back calls neither handler, so no counters or timestamps change.
     */
    private fun showRateDialog(activity: MainBaseActivity) {
        val view: View = View.inflate(activity, R.layout.dialog_rate_us_on_google_play, null)
        val notNow: TextView = view.findViewById<TextView>(R.id.not_now)
        val rateButton: TextView = view.findViewById<TextView>(R.id.rate_on_google_play)

        val dialogBuilder = AlertDialog.Builder(activity)
        dialogBuilder.setTitle(R.string.rate_my_movies)
        dialogBuilder.setView(view)
        dialogBuilder.setCancelable(true)
        val dialog: AlertDialog = dialogBuilder.create()

        dialog.show()

        notNow.setOnClickListener(View.OnClickListener { v -> onNotNowClicked(dialog, v) })

        rateButton.setOnClickListener(View.OnClickListener { v ->
            onRateClicked(
                dialog,
                activity,
                v
            )
        })
    }

    private fun onNotNowClicked(dialog: AlertDialog, v: View) {
        dialog.dismiss()
        resetRatingCounters()
    }

    /**
     * Marks the prompt as answered before leaving the app, then opens the store page for the PRO
     * edition on paid builds and FREE_LIMITED otherwise. storeUrl is tried with isUrl false first
     * and, if no activity handles that intent, again with isUrl true.
     */
    private fun onRateClicked(dialog: AlertDialog, activity: MainBaseActivity, v: View) {
        dialog.dismiss()
        markRated()

        if (PurchaseManager.getInstance().isPaidBuild()) {
            run {
                try {
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                SupportUrls.getInstance().storeUrl(
                                    MyMoviesApp.Edition.PRO,  /* isUrl= */
                                    false
                                )
                            )
                        )
                    )
                } catch (notFound: ActivityNotFoundException) {
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                SupportUrls.getInstance().storeUrl(
                                    MyMoviesApp.Edition.PRO,  /* isUrl= */
                                    true
                                )
                            )
                        )
                    )
                }
            }
        } else {
            try {
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(
                            SupportUrls.getInstance().storeUrl(
                                MyMoviesApp.Edition.FREE_LIMITED,  /* isUrl= */
                                false
                            )
                        )
                    )
                )
            } catch (notFound: ActivityNotFoundException) {
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(
                            SupportUrls.getInstance().storeUrl(
                                MyMoviesApp.Edition.FREE_LIMITED,  /* isUrl= */
                                true
                            )
                        )
                    )
                )
            }
        }
    }

    /**
     * Same two-step store launch as the free branch of onRateClicked, but without touching any
     * rating counters.
     */
    private fun onFreeDialogYes(activity: MainBaseActivity, dialog: DialogInterface, which: Int) {
        run {
            try {
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(
                            SupportUrls.getInstance().storeUrl(
                                MyMoviesApp.Edition.FREE_LIMITED,  /* isUrl= */
                                false
                            )
                        )
                    )
                )
            } catch (notFound: ActivityNotFoundException) {
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(
                            SupportUrls.getInstance().storeUrl(
                                MyMoviesApp.Edition.FREE_LIMITED,  /* isUrl= */
                                true
                            )
                        )
                    )
                )
            }
        }
    }

    /**
     * Asks the Play review API for a ReviewInfo asynchronously; the outcome is handled in
     * onReviewFlowComplete from the listener, after this method has returned.
     */
    private fun requestInAppReview(activity: MainBaseActivity) {
        // A manager which can request an in-app review.
        val reviewManager: ReviewManager = ReviewManagerFactory.create(activity)
        val request = reviewManager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            onReviewFlowComplete(
                reviewManager,
                activity,
                task
            )
        }
    }

    /**
     * On success, launches the review flow. On failure, counts attempts: with no stored count the
     * first failure stores 1, then 2, then 3, and the fourth failure finds 3, shows the custom
     * dialog and removes the count. Each such attempt first needs shouldShowRateDialog to pass,
     * and markRated or resetRatingCounters also clear the count.
     */
    private fun onReviewFlowComplete(
        reviewManager: ReviewManager,
        activity: MainBaseActivity,
        task: Task<ReviewInfo>
    ) {
        if (task.isSuccessful) {
            // Launch the Google Play in-app review flow with the received ReviewInfo.
            val reviewInfo: ReviewInfo = task.result
            val ratingDialog = reviewManager.launchReviewFlow(activity, reviewInfo)

            // Mark as rated once the review flow completes
            ratingDialog.addOnCompleteListener { task1 -> onReviewLaunched(task1) }
        } else {
            // Fall back to the rate us dialog after the in-app review request failed a number of times.
            val key = PreferenceKey.RATE_US_TIMES_GOOGLE_INAPP_RATING_DIALOG_FAILED_TO_SHOW
            val failedTimes = AppSettings.getInstance()
                .getPreferences().getInt(key.name, 0)
            if (failedTimes >= MAX_FAILED_ATTEMPTS) {
                showRateDialog(activity)
                // Clean up after showing rate us dialog
                AppSettings.getInstance().getPreferences().edit().remove(key.name)
                    .commit()
            } else {
                AppSettings.getInstance().getPreferences().edit()
                    .putInt(key.name, failedTimes + 1)
                    .commit()
            }
        }
    }

    /**
     * Applies only to paid builds. The ask-once flag is set to false before the installed check,
     * so a user without the free app is never asked later. Yes opens the free store page, and No
     * just closes the non-cancelable dialog.
     */
    fun showProUserRateFreeDialog(activity: MainBaseActivity) {
        val purchaseManager = PurchaseManager.getInstance()
        if (purchaseManager.isPaidBuild()) {
            val key = PreferenceKey.CAN_ASK_PRO_USER_TO_RATE_FREE_APP

            if (!AppSettings.getInstance().getPreferences().getBoolean(key.name, true)) {
                // Only asked once
                return
            }

            AppSettings.getInstance().getPreferences().edit().putBoolean(key.name, false).commit()

            if (!purchaseManager.isFreeAppInstalled(activity)) {
                return
            }

            AlertDialog.Builder(activity)
                .setMessage(R.string.dialog_message_rate_free)
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.yes),
                    DialogInterface.OnClickListener { dialog: DialogInterface, which: Int ->
                        onFreeDialogYes(
                            activity,
                            dialog,
                            which
                        )
                    })
                .setNegativeButton(activity.getString(R.string.no), null)
                .create()
                .show()
        }
    }

    /**
     * Nothing happens unless shouldShowRateDialog passes; only then does Play Store presence
     * choose between in-app review and the custom dialog.
     */
    fun showRateUsIfNeeded(activity: MainBaseActivity) {
        if (!RateUsManager.shouldShowRateDialog(activity)) {
            return
        }

        // For Google installed devices
        if (RateUsManager.isPlayStoreInstalled(activity)) {
            // Request Google in-app rating dialog
            RateUsManager.requestInAppReview(activity)
        } else {
            // Show rate us dialog
            RateUsManager.showRateDialog(activity)
        }
    }


    /**
     * Treats the store as present when the package manager knows the com.android.vending package;
     * NameNotFoundException means it is absent.
     */
    private fun isPlayStoreInstalled(activity: MainBaseActivity): Boolean {
        return try {
            val packageManager: PackageManager = activity.getPackageManager()
            packageManager.getPackageInfo("com.android.vending", 0)
            true
        } catch (ignored: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * markRated here starts the 90-day dialog cooldown even when no review screen appeared.
     */
    private fun onReviewLaunched(task: Task<*>) {
        // The flow has finished. The API does not indicate whether the user
        // reviewed or not, or even whether the review dialog was shown. Thus, no
        // matter the result, we continue our app flow.
        //
        // Clean up after showing rate us dialog
        markRated()
    }
}
