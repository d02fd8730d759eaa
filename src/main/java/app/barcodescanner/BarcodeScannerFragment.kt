/*
 * Drives a camera barcode scanner and builds a batch of discs from the service's lookups. While
 * resumed, the fragment and its ScanView listen to one scanner shared by every instance. Each new
 * barcode starts at most one BarcodeSearchTask, and its main-thread result adds the disc, reports
 * no match, or hands several matches to BATCH_SCAN_RESULTS. The discs picked there come back
 * through the activity's pending bundle in onResume. The batch and the barcodes already tried
 * survive recreation through the saved state, and getExtraArgs exposes whether adding started.
 */
package app.barcodescanner

import android.content.Context
import android.hardware.Camera
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import api.request.ApiRequest
import api.request.ServiceCommand
import app.camera.settings.CameraParamsBase
import app.camera.settings.ParamOptions
import app.model.Disc
import app.util.BaseFragment
import app.util.FragmentRouter
import app.xml.GenericApiResponseParser
import camera.FrameSource
import camera.ScanListener
import config.ScanSettings
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import scan.view.ScanView
import scanner.ScanResult
import scanner.ScannerController
import java.lang.ref.WeakReference

/**
 * The BARCODE_SCANNER screen. Every barcode the scanner reads is looked up on the service. A
 * single match joins the batch of scanned discs; several matches open BATCH_SCAN_RESULTS to pick
 * the right one, and the picked discs join the batch. Done opens BATCH_SCAN_RESULTS to add the
 * batch to the collection.
 */
class BarcodeScannerFragment : BaseFragment(), ScanListener {

    private var scanView: ScanView? = null
    /**
     * Unique by idOnServer, because addToBatch skips discs already present.
     */
    private val scannedDiscs = ArrayList<Disc>()
    /**
     * Every barcode whose lookup finished, whether it failed or not, so none is looked up twice
     * while this list lasts.
     */
    private val scannedBarcodes = ArrayList<String>()
    /**
     * Set when a lookup starts and cleared only in onBarcodeLookedUp. It is not saved, so a
     * recreated fragment starts at false.
     */
    private var lookupRunning = false
    /**
     * Returned by getExtraArgs. It carries AddingStarted as true once the batch was added.
     */
    private val result = Bundle()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        @Suppress("UNCHECKED_CAST")
        (savedInstanceState?.getSerializable(STATE_DISCS) as? ArrayList<Disc>)?.let { scannedDiscs.addAll(it) }
        savedInstanceState?.getStringArrayList(STATE_BARCODES)?.let { scannedBarcodes.addAll(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = requireContext()
        // The view is built around the shared scanner device.
        val view = ScanView(context, device, CameraSettings(context), false, ScanSettings())
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        scanView = view
        return view
    }

    override fun onResume() {
        super.onResume()
        // Runs before scanning restarts, so the discs picked on BATCH_SCAN_RESULTS join the batch
        // before any new barcode is read.
        takeAmbiguityResult()
        // Listeners are added here and removed in onPause, so no scan results arrive while the
        // screen is paused.
        device.addScanListener(this)
        scanView?.let { device.addScanListener(it) }
        device.start()
    }

    override fun onPause() {
        device.stop()
        device.removeScanListener(this)
        scanView?.let { device.removeScanListener(it) }
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(STATE_DISCS, scannedDiscs)
        outState.putStringArrayList(STATE_BARCODES, scannedBarcodes)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        if (activity == null) return
        menu.clear()
        val done = menu.add(0, R.id.action_bar_btn_done, 0, getString(R.string.done))
        done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Done stays disabled until the batch holds a disc. addToBatch invalidates the menu to
        // re-run this.
        done.isEnabled = scannedDiscs.isNotEmpty()
        done.setOnMenuItemClickListener {
            openBatchResults()
            true
        }
    }

    override fun onCameraStarted(source: FrameSource) {}

    override fun onPreviewSizeChanged(source: FrameSource, info: FrameSource.CameraInfo, width: Int, height: Int) {}

    /** A barcode read while a lookup runs, or read before, is ignored. */
    override fun onScanResult(result: ScanResult) {
        // Only the first barcode of a result is used, and a result with none is dropped.
        val barcode = result.barcodes.firstOrNull()?.data ?: return
        if (lookupRunning || scannedBarcodes.contains(barcode)) return
        lookupRunning = true
        BarcodeSearchTask(WeakReference(this), barcode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Runs on the main thread from onPostExecute.
     */
    private fun onBarcodeLookedUp(barcode: String, request: ApiRequest, discs: ArrayList<Disc>) {
        // Cleared before the activity check, so a missing activity does not block later scans.
        lookupRunning = false
        scannedBarcodes.add(barcode)
        val mainActivity = activity as? MainBaseActivity ?: return
        if (!request.isSuccessful()) {
            mainActivity.showErrorMessage(request.getErrorMessage())
            return
        }
        when {
            // The match count picks the path: 0 shows a toast, 1 joins the batch, and 3, say,
            // opens the picker in SolveAmbiguity mode.
            discs.isEmpty() -> mainActivity.showToast(getString(R.string.no_results))
            discs.size == 1 -> {
                addToBatch(discs)
                mainActivity.showToast(discs[0].sortTitle)
            }
            else -> {
                val args = Bundle()
                args.putSerializable(BatchScanResultsFragment.ArgumentKey.Mode.name, BatchScanResultsFragment.Mode.SolveAmbiguity)
                args.putSerializable(BatchScanResultsFragment.ArgumentKey.Discs.name, discs)
                args.putString(BatchScanResultsFragment.ArgumentKey.Barcode.name, barcode)
                // Lets the picker know which server ids are already in the batch.
                args.putSerializable(BatchScanResultsFragment.ArgumentKey.AlreadyAcceptedDiscItemIds.name, ArrayList(scannedDiscs.map { it.idOnServer }))
                args.putBoolean(BatchScanResultsFragment.ArgumentKey.FromMultiscan.name, true)
                mainActivity.showFragmentWithArgs(FragmentRouter.Screen.BATCH_SCAN_RESULTS, args)
            }
        }
    }

    private fun addToBatch(discs: List<Disc>) {
        for (disc in discs) {
            // A disc whose idOnServer is already in the batch is skipped, so two picks of the same
            // disc add it once.
            if (scannedDiscs.none { it.idOnServer == disc.idOnServer }) scannedDiscs.add(disc)
        }
        activity?.invalidateOptionsMenu()
    }

    /** The discs picked on BATCH_SCAN_RESULTS for an ambiguous barcode join the batch. */
    private fun takeAmbiguityResult() {
        val mainActivity = activity as? MainBaseActivity ?: return
        // Acts only when BATCH_SCAN_RESULTS left a pending result. takePendingBundle then consumes
        // it.
        if (!mainActivity.hasPendingFragment(FragmentRouter.Screen.BATCH_SCAN_RESULTS)) return
        val bundle = mainActivity.takePendingBundle() ?: return
        if (bundle.getBoolean(BatchScanResultsFragment.ResultKey.AddingStarted.name, false)) {
            // The batch was added: the scanner closes with it.
            scannedDiscs.clear()
            result.putBoolean(BatchScanResultsFragment.ResultKey.AddingStarted.name, true)
            // Closed after this resume ends: the fragment manager is still moving screens now.
            view?.post { mainActivity.popBackIfNotCollection(this) }
            return
        }
        // A missing or wrongly typed selection adds nothing.
        @Suppress("UNCHECKED_CAST")
        (bundle.getSerializable(BatchScanResultsFragment.ResultKey.SelectedDiscs.name) as? ArrayList<Disc>)?.let { addToBatch(it) }
    }

    private fun openBatchResults() {
        val args = Bundle()
        args.putSerializable(BatchScanResultsFragment.ArgumentKey.Mode.name, BatchScanResultsFragment.Mode.AddDiscs)
        // Passes a new list, so later scans do not change the list handed to the results screen.
        args.putSerializable(BatchScanResultsFragment.ArgumentKey.Discs.name, ArrayList(scannedDiscs))
        args.putBoolean(BatchScanResultsFragment.ArgumentKey.FromMultiscan.name, true)
        (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.BATCH_SCAN_RESULTS, args)
    }

    override fun getExtraArgs(): Bundle = result

    override fun getScreen(): FragmentRouter.Screen = FragmentRouter.Screen.BARCODE_SCANNER

    override fun getTitleResId(): Int = R.string.barcode_scanner

    /** Searches the service for the disc titles with this barcode. */
    private class BarcodeSearchTask(
        private val fragmentRef: WeakReference<BarcodeScannerFragment>,
        private val barcode: String
    ) : AsyncTask<Unit, Unit, ApiRequest>() {
        /**
         * Filled on the background thread and read in onPostExecute.
         */
        private val discs = ArrayList<Disc>()

        override fun doInBackground(vararg params: Unit): ApiRequest {
            val request = ApiRequest(ServiceCommand.SearchDiscTitleByBarcodeV2)
            request.addParam("barcode", barcode)
            request.get()
            // Only a successful request is parsed, so a failure reaches the fragment with an empty
            // list.
            if (request.isSuccessful()) {
                @Suppress("UNCHECKED_CAST")
                val parser = request.responseHandler as GenericApiResponseParser<ArrayList<Disc>>
                // A null parser result leaves the list empty, which shows the no-results toast.
                parser.result?.let { discs.addAll(it) }
            }
            return request
        }

        override fun onPostExecute(request: ApiRequest) {
            // If the fragment is gone, the weak reference is empty and the result is dropped.
            fragmentRef.get()?.onBarcodeLookedUp(barcode, request, discs)
        }
    }

    /** Camera settings of the scan view: continuous focus at the camera's own frame rate. */
    private class CameraSettings(context: Context) : CameraParamsBase(context, ParamOptions()) {
        override fun applyParameters(params: Camera.Parameters, maxPreviewFps: Float) {
            applyTargetFps(params, maxPreviewFps)
            // Camera.Parameters frame-rate ranges are scaled by 1000, so 1000 * 30 means 30 frames
            // per second.
            applyFpsRange(params, 1000 * 30, false)
        }
    }

    /**
     * Held in the companion, so every instance of this screen shares one scanner device.
     */
    companion object {
        /**
         * Bundle keys for the batch and for the barcodes already tried.
         */
        private const val STATE_DISCS = "scannedDiscs"
        private const val STATE_BARCODES = "scannedBarcodes"

        /** The scanner device; handing it a barcode (scanBarcode) is what reading one is. */
        @JvmStatic
        val device = ScannerController()
    }
}
