/*
 * Builds the wall-customization panel. After inflation it finds optional toggle rows, plus/minus
 * steppers and a reset row, seeds the checkboxes from the shared AppContainer.instance settings,
 * and wires each click to a companion handler. Each handler writes the changed setting to
 * AppContainer.instance first. It then pushes the change into the RecyclerView and
 * CollectionWallView given through setRecyclerView and setWallView, in this order: span count,
 * adapter dimensions, full rebind. Steps that would need wider covers than the stored cover type
 * open a dialog offering larger covers; accepting stores the type, resets covers in MovieDatabase
 * and offers a profile sync.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collection.wall

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import collectionwall.CollectionWallAdapter
import app.core.AppSettings as AppContainer
import app.core.MediaUtils
import app.database.MovieDatabase
import dk.alvelor.mymovies3forandroidfree.R
import app.model.CoverInfo.CoverSize
import api.request.SyncManager
import app.util.ErrorDialog
import app.util.ThemeUtils

class WallCustomizationSettingsView(context: Context, attrs: AttributeSet) :
    LinearLayout(context, attrs) {
    /**
     * Set from outside through setWallView. While it is null, the background toggle and reset
     * still change the setting, but nothing on screen refreshes.
     */
    private var wallView: CollectionWallView? = null
    /**
     * Set through setRecyclerView. Every handler null-checks it, so before it is set, changes only
     * reach AppContainer.instance.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Each view field stays null if the inflated layout lacks that id, which is why every use is
     * null-checked.
     */
    private var separatorLinesContainer: LinearLayout? = null
    private var separatorLinesCheckbox: CheckBox? = null
    private var titlesContainer: LinearLayout? = null
    private var titlesCheckbox: CheckBox? = null
    private var hdTitleGraphicsContainer: LinearLayout? = null
    private var hdTitleGraphicsCheckbox: CheckBox? = null
    private var backgroundContainer: LinearLayout? = null
    private var backgroundCheckbox: CheckBox? = null
    private var coversPerRowPlusButton: View? = null
    private var coversPerRowMinusButton: View? = null
    private var spaceBetweenPlusButton: View? = null
    private var spaceBetweenMinusButton: View? = null
    private var coversPerRowPlusText: TextView? = null
    private var coversPerRowMinusText: TextView? = null
    private var spaceBetweenPlusText: TextView? = null
    private var spaceBetweenMinusText: TextView? = null
    private var resetButton: View? = null

    /**
     * Compute cover width based on screen width and columns
     */
    private fun computeCoverWidth(coversPerRow: Int, spacing: Int): Int {
        val screenWidth = context.resources.displayMetrics.widthPixels
        return (screenWidth - (coversPerRow + 1) * spacing) / coversPerRow
    }

    /**
     * Bind the child views and their click listeners
     */
    private fun bindViews() {
        // Separator lines toggle
        separatorLinesContainer = findViewById(R.id.show_separator_lines_container)
        if (separatorLinesContainer != null) {
            separatorLinesContainer!!.setOnClickListener { v: View? ->
                toggleSeparatorLines(
                    this, v
                )
            }
        }
        separatorLinesCheckbox = findViewById(R.id.show_separator_lines_checkbox)
        if (separatorLinesCheckbox != null) {
            separatorLinesCheckbox!!.setChecked(AppContainer.instance.isWallShowSeparatorLines)
        }

        // Show titles toggle
        titlesContainer = findViewById(R.id.show_titles_container)
        if (titlesContainer != null) {
            titlesContainer!!.setOnClickListener { v: View? -> toggleTitles(this, v) }
        }
        titlesCheckbox = findViewById(R.id.show_titles_checkbox)
        if (titlesCheckbox != null) {
            titlesCheckbox!!.setChecked(AppContainer.instance.isWallShowTitles)
        }

        // Always show HD title graphics toggle
        hdTitleGraphicsContainer = findViewById(R.id.always_show_hd_title_graphics_container)
        if (hdTitleGraphicsContainer != null) {
            hdTitleGraphicsContainer!!.setOnClickListener { v: View? ->
                toggleHdTitleGraphics(
                    this, v
                )
            }
        }
        hdTitleGraphicsCheckbox = findViewById(R.id.always_show_hd_title_graphics_checkbox)
        if (hdTitleGraphicsCheckbox != null) {
            hdTitleGraphicsCheckbox!!.setChecked(AppContainer.instance.isAlwaysShowHdTitleGraphics)
        }

        // Display graphical background toggle
        backgroundContainer = findViewById(R.id.display_graphical_background_container)
        if (backgroundContainer != null) {
            backgroundContainer!!.setOnClickListener { v: View? ->
                toggleBackground(
                    this, v
                )
            }
        }
        backgroundCheckbox = findViewById(R.id.display_graphical_background_checkbox)
        if (backgroundCheckbox != null) {
            backgroundCheckbox!!.setChecked(AppContainer.instance.isWallDisplayGraphicalBackground)
        }

        // Covers per row buttons
        coversPerRowPlusButton = findViewById(R.id.covers_per_row_count_plus_button)
        // The label views are kept only so updateButtonStates can grey them out together with
        // their buttons.
        coversPerRowPlusText = findViewById(R.id.covers_per_row_count_plus_button_text)
        if (coversPerRowPlusButton != null) {
            coversPerRowPlusButton!!.setOnClickListener { v: View? ->
                increaseCoversPerRow(
                    this, v
                )
            }
        }
        coversPerRowMinusButton = findViewById(R.id.covers_per_row_count_minus_button)
        coversPerRowMinusText = findViewById(R.id.covers_per_row_count_minus_button_text)
        if (coversPerRowMinusButton != null) {
            coversPerRowMinusButton!!.setOnClickListener { v: View? ->
                decreaseCoversPerRow(
                    this, v
                )
            }
        }

        // Space between covers buttons
        spaceBetweenPlusButton = findViewById(R.id.space_between_covers_plus_button)
        spaceBetweenPlusText = findViewById(R.id.space_between_covers_plus_button_text)
        if (spaceBetweenPlusButton != null) {
            spaceBetweenPlusButton!!.setOnClickListener { v: View? ->
                increaseSpaceBetweenCovers(
                    this, v
                )
            }
        }
        spaceBetweenMinusButton = findViewById(R.id.space_between_covers_minus_button)
        spaceBetweenMinusText = findViewById(R.id.space_between_covers_minus_button_text)
        if (spaceBetweenMinusButton != null) {
            spaceBetweenMinusButton!!.setOnClickListener { v: View? ->
                decreaseSpaceBetweenCovers(
                    this, v
                )
            }
        }

        // Reset to defaults
        resetButton = findViewById(R.id.reset_to_defaults_container)
        if (resetButton != null) {
            resetButton!!.setOnClickListener { v: View? -> resetToDefaults(this, v) }
        }

        // Sets the enabled state of every stepper from the stored values before the first click.
        updateButtonStates()
    }

    /**
     * Show dialog asking whether to download better covers
     */
    private fun showCoverSizeDialog(bestMatchCoverSize: CoverSize) {
        val src: String
        when (bestMatchCoverSize) {
            CoverSize.BIG_THUMB -> src =
                getResources().getString(R.string.cover_size_settings_thumb)
            CoverSize.MEDIUM -> src =
                getResources().getString(R.string.cover_size_settings_medium)
            CoverSize.FULL_SIZE -> src =
                getResources().getString(R.string.cover_size_settings_full_size)
            else -> src = ""
        }
        // String.format fills the placeholder in the message resource with the size label.
        AlertDialog.Builder(getContext())
            .setMessage(
                java.lang.String.format(
                    getResources().getString(R.string.dialog_download_better_covers_for_wall_view),
                    src
                )
            )
            .setCancelable(true)
            .setPositiveButton(
                R.string.download
            ) { dialog, id ->
                onCoverSizeConfirmed(bestMatchCoverSize, this@WallCustomizationSettingsView, dialog, id)
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
            .show()
    }

    /**
     * Re-reads the four flags from AppContainer.instance for callers whose settings changed
     * elsewhere. setChecked does not fire the container click listeners, so this changes no
     * setting.
     */
    fun updateCheckboxes() {
        if (separatorLinesCheckbox != null) {
            separatorLinesCheckbox!!.setChecked(AppContainer.instance.isWallShowSeparatorLines)
        }
        if (titlesCheckbox != null) {
            titlesCheckbox!!.setChecked(AppContainer.instance.isWallShowTitles)
        }
        if (hdTitleGraphicsCheckbox != null) {
            hdTitleGraphicsCheckbox!!.setChecked(AppContainer.instance.isAlwaysShowHdTitleGraphics)
        }
        if (backgroundCheckbox != null) {
            backgroundCheckbox!!.setChecked(AppContainer.instance.isWallDisplayGraphicalBackground)
        }
    }

    /**
     * Disables a stepper when one more step would pass its bound, and colours its label
     * text_2Color instead of text_1Color. Example: spacing 4, step 2, minimum 4 gives 4 - 2 = 2 <
     * 4, so minus is disabled; at spacing 6 it stays enabled. The covers-per-row steppers use
     * minCoversPerRowLandscape as their step, the same as the handlers.
     */
    fun updateButtonStates() {
        // Space between covers minus button
        if (AppContainer.instance.wallSpaceBetweenCovers - AppContainer.instance.wallCoverMarginStep < AppContainer.instance.wallCoverMarginMin) {
            if (spaceBetweenMinusButton != null) {
                spaceBetweenMinusButton!!.setEnabled(false)
            }
            if (spaceBetweenMinusText != null) {
                spaceBetweenMinusText!!.setTextColor(
                    ThemeUtils.getThemeColor(
                        getContext(),
                        R.attr.text_2Color
                    )
                )
            }
        } else {
            if (spaceBetweenMinusButton != null) {
                spaceBetweenMinusButton!!.setEnabled(true)
            }
            if (spaceBetweenMinusText != null) {
                spaceBetweenMinusText!!.setTextColor(
                    ThemeUtils.getThemeColor(
                        getContext(),
                        R.attr.text_1Color
                    )
                )
            }
        }

        // Space between covers plus button
        if (AppContainer.instance.wallSpaceBetweenCovers + AppContainer.instance.wallCoverMarginStep > AppContainer.instance.wallCoverMarginMax) {
            if (spaceBetweenPlusButton != null) {
                spaceBetweenPlusButton!!.setEnabled(false)
            }
            if (spaceBetweenPlusText != null) {
                spaceBetweenPlusText!!.setTextColor(
                    ThemeUtils.getThemeColor(
                        getContext(),
                        R.attr.text_2Color
                    )
                )
            }
        } else {
            if (spaceBetweenPlusButton != null) {
                spaceBetweenPlusButton!!.setEnabled(true)
            }
            if (spaceBetweenPlusText != null) {
                spaceBetweenPlusText!!.setTextColor(
                    ThemeUtils.getThemeColor(
                        getContext(),
                        R.attr.text_1Color
                    )
                )
            }
        }

        // Covers per row minus button
        if (AppContainer.instance.wallColumnCount - AppContainer.instance.minCoversPerRowLandscape < AppContainer.instance.minCoversPerRow) {
            if (coversPerRowMinusButton != null) {
                coversPerRowMinusButton!!.setEnabled(false)
            }
            if (coversPerRowMinusText != null) {
                coversPerRowMinusText!!.setTextColor(
                    ThemeUtils.getThemeColor(
                        getContext(),
                        R.attr.text_2Color
                    )
                )
            }
        } else {
            if (coversPerRowMinusButton != null) {
                coversPerRowMinusButton!!.setEnabled(true)
            }
            if (coversPerRowMinusText != null) {
                coversPerRowMinusText!!.setTextColor(
                    ThemeUtils.getThemeColor(
                        getContext(),
                        R.attr.text_1Color
                    )
                )
            }
        }

        // Covers per row plus button
        if (AppContainer.instance.wallColumnCount + AppContainer.instance.minCoversPerRowLandscape > AppContainer.instance.maxCoversPerRow) {
            if (coversPerRowPlusButton != null) {
                coversPerRowPlusButton!!.setEnabled(false)
            }
            if (coversPerRowPlusText != null) {
                coversPerRowPlusText!!.setTextColor(
                    ThemeUtils.getThemeColor(
                        getContext(),
                        R.attr.text_2Color
                    )
                )
            }
        } else {
            if (coversPerRowPlusButton != null) {
                coversPerRowPlusButton!!.setEnabled(true)
            }
            if (coversPerRowPlusText != null) {
                coversPerRowPlusText!!.setTextColor(
                    ThemeUtils.getThemeColor(
                        getContext(),
                        R.attr.text_1Color
                    )
                )
            }
        }
    }

    /**
     * bindViews must wait until here. Before inflation finishes, the XML children are not attached
     * and findViewById returns null.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        bindViews()
    }

    /**
     * Set the wall view reference (for updating background visibility)
     */
    fun setWallView(wallView: CollectionWallView?) {
        this.wallView = wallView
    }

    /**
     * Set the recycler view reference (for updating adapter and layout manager)
     */
    fun setRecyclerView(recyclerView: RecyclerView?) {
        this.recyclerView = recyclerView
    }

    /**
     * The click handlers take the panel as an argument. They are private, so only the listeners
     * set in bindViews reach them.
     */
    companion object {
        /**
         * Toggle separator lines checkbox and update adapter
         */
        private fun toggleSeparatorLines(settingsView: WallCustomizationSettingsView, v: View?) {
            // The stored flag is the source of truth. The checkbox and the setting are both set to
            // its inverse, so they stay in step.
            val isChecked = AppContainer.instance.isWallShowSeparatorLines
            if (settingsView.separatorLinesCheckbox != null) {
                settingsView.separatorLinesCheckbox!!.setChecked(!isChecked)
            }
            AppContainer.instance.isWallShowSeparatorLines = !isChecked
            // The adapter also keeps this flag in a static field, so the new value is copied there
            // before the rebind.
            CollectionWallAdapter.showSeparatorLines = AppContainer.instance.isWallShowSeparatorLines
            if (settingsView.recyclerView != null) {
                // notifyDataSetChanged rebinds every item so the new flag shows at once.
                settingsView.recyclerView!!.adapter?.notifyDataSetChanged()
            }
        }

        /**
         * Toggle title visibility checkbox and update adapter
         */
        private fun toggleTitles(settingsView: WallCustomizationSettingsView, v: View?) {
            val isChecked = AppContainer.instance.isWallShowTitles
            if (settingsView.titlesCheckbox != null) {
                settingsView.titlesCheckbox!!.setChecked(!isChecked)
            }
            // Only the stored flag changes here; the full rebind that follows makes items bind
            // again after the write.
            AppContainer.instance.isWallShowTitles = !isChecked
            if (settingsView.recyclerView != null) {
                settingsView.recyclerView!!.adapter
                    ?.notifyDataSetChanged()
            }
        }

        /**
         * Toggle always-HD title graphics checkbox and refresh adapter
         */
        private fun toggleHdTitleGraphics(settingsView: WallCustomizationSettingsView, v: View?) {
            val isChecked = AppContainer.instance.isAlwaysShowHdTitleGraphics
            if (settingsView.hdTitleGraphicsCheckbox != null) {
                settingsView.hdTitleGraphicsCheckbox!!.setChecked(!isChecked)
            }
            AppContainer.instance.isAlwaysShowHdTitleGraphics = !isChecked
            if (settingsView.recyclerView != null) {
                settingsView.recyclerView!!.adapter
                    ?.notifyDataSetChanged()
            }
        }

        /**
         * Toggle graphical background checkbox and update wall view background
         */
        private fun toggleBackground(settingsView: WallCustomizationSettingsView, v: View?) {
            val isChecked = AppContainer.instance.isWallDisplayGraphicalBackground
            if (settingsView.backgroundCheckbox != null) {
                settingsView.backgroundCheckbox!!.setChecked(!isChecked)
            }
            AppContainer.instance.isWallDisplayGraphicalBackground = !isChecked
            if (settingsView.wallView != null) {
                // Only the wall view is told to refresh; the adapter is not rebound for this
                // setting.
                settingsView.wallView!!.updateBackgroundVisibility()
            }
        }

        /**
         * Increase covers per row count and recalculate cover size
         */
        private fun increaseCoversPerRow(settingsView: WallCustomizationSettingsView, v: View?) {
            val screenWidth = settingsView.getContext().getResources()
                .getDisplayMetrics().widthPixels
            val screenHeight = settingsView.getContext().getResources()
                .getDisplayMetrics().heightPixels
            val fullScreenHeight =
                MediaUtils.getFullScreenHeight(settingsView.getContext())
            // Orientation is judged from the current display metrics: height greater than width
            // counts as portrait.
            val isPortrait = screenHeight > screenWidth
            var newCoversPerRow: Int
            // Steps up by minCoversPerRowLandscape and clamps at maxCoversPerRow. Example: 4
            // columns, step 2, max 8 gives 6; at 7 columns it gives 8.
            newCoversPerRow = if (AppContainer.instance.wallColumnCount + AppContainer.instance.minCoversPerRowLandscape > AppContainer.instance.maxCoversPerRow) {
                AppContainer.instance.maxCoversPerRow
            } else {
                AppContainer.instance.wallColumnCount + AppContainer.instance.minCoversPerRowLandscape
            }
            val coverWidth = settingsView.computeCoverWidth(
                newCoversPerRow, AppContainer.instance.wallSpaceBetweenCovers
            )
            // Integer count of (spacing + coverWidth) units that fit in the full screen height
            // minus one spacing. Example: height 2000, spacing 10, width 300 gives 1990 / 310 = 6.
            val optimalCoverHeight =
                (fullScreenHeight - AppContainer.instance.wallSpaceBetweenCovers) / (AppContainer.instance.wallSpaceBetweenCovers + coverWidth)
            val bestMatchCoverSize = CoverSize.forWidth(coverWidth)
            val currentCoverSize = AppContainer.instance.coversType
            // This path applies the new count without the cover-size comparison used in
            // decreaseCoversPerRow. Portrait passes (newCoversPerRow, optimalCoverHeight) to
            // setWallCoversPerRow, and landscape passes the same two values in reverse order.
            if (isPortrait) {
                AppContainer.instance.setWallCoversPerRow(newCoversPerRow, optimalCoverHeight)
            } else {
                AppContainer.instance.setWallCoversPerRow(optimalCoverHeight, newCoversPerRow)
            }
            // The span count is set before the adapter dimensions and the rebind, so the rebind
            // lays items out on the new column count. The lookup's full-width items read
            // wallColumnCount as well.
            val layoutManager = if (settingsView.recyclerView == null) null else settingsView.recyclerView!!.layoutManager
            (layoutManager as? CollectionWallViewLayoutManager)?.setSpanCount(
                AppContainer.instance.wallColumnCount
            )
            val adapter = if (settingsView.recyclerView == null) null else settingsView.recyclerView!!.adapter
            (adapter as? CollectionWallAdapter)?.updateDimensions(
                settingsView.getContext()
            )
            if (settingsView.recyclerView != null) {
                settingsView.recyclerView!!.adapter
                    ?.notifyDataSetChanged()
            }
        }

        /**
         * Decrease covers per row count and recalculate cover size
         */
        private fun decreaseCoversPerRow(settingsView: WallCustomizationSettingsView, v: View?) {
            val screenWidth = settingsView.getContext().getResources()
                .getDisplayMetrics().widthPixels
            val screenHeight = settingsView.getContext().getResources()
                .getDisplayMetrics().heightPixels
            val fullScreenHeight =
                MediaUtils.getFullScreenHeight(settingsView.getContext())
            val isPortrait = screenHeight > screenWidth
            var newCoversPerRow: Int
            // Steps down by minCoversPerRowLandscape and clamps at minCoversPerRow. Example: 6
            // columns, step 2, min 3 gives 4; at 4 columns, 4 - 2 = 2 < 3, so it gives 3.
            newCoversPerRow = if (AppContainer.instance.wallColumnCount - AppContainer.instance.minCoversPerRowLandscape < AppContainer.instance.minCoversPerRow) {
                AppContainer.instance.minCoversPerRow
            } else {
                AppContainer.instance.wallColumnCount - AppContainer.instance.minCoversPerRowLandscape
            }
            val coverWidth = settingsView.computeCoverWidth(
                newCoversPerRow, AppContainer.instance.wallSpaceBetweenCovers
            )
            val optimalCoverHeight =
                (fullScreenHeight - AppContainer.instance.wallSpaceBetweenCovers) / (AppContainer.instance.wallSpaceBetweenCovers + coverWidth)
            val bestMatchCoverSize = CoverSize.forWidth(coverWidth)
            val currentCoverSize = AppContainer.instance.coversType
            // Fewer columns mean wider covers. If the size matched to the new width is wider than
            // the stored coversType, only the download dialog is shown and the column count stays
            // as it was. The stored count changes only in the else branch.
            if (bestMatchCoverSize.width > currentCoverSize.width) {
                settingsView.showCoverSizeDialog(bestMatchCoverSize)
            } else {
                if (isPortrait) {
                    AppContainer.instance.setWallCoversPerRow(newCoversPerRow, optimalCoverHeight)
                } else {
                    AppContainer.instance.setWallCoversPerRow(optimalCoverHeight, newCoversPerRow)
                }
                val layoutManager =
                    if (settingsView.recyclerView == null) null else settingsView.recyclerView!!.layoutManager
                (layoutManager as? CollectionWallViewLayoutManager)?.setSpanCount(
                    AppContainer.instance.wallColumnCount
                )
                val adapter =
                    if (settingsView.recyclerView == null) null else settingsView.recyclerView!!.adapter
                (adapter as? CollectionWallAdapter)?.updateDimensions(
                    settingsView.getContext()
                )
                if (settingsView.recyclerView != null) {
                    settingsView.recyclerView!!.adapter
                        ?.notifyDataSetChanged()
                }
            }
        }

        /**
         * Increase space between covers and recalculate cover size
         */
        private fun increaseSpaceBetweenCovers(settingsView: WallCustomizationSettingsView, v: View?) {
            val newSpaceBetweenCovers: Int
            newSpaceBetweenCovers =
                if (AppContainer.instance.wallSpaceBetweenCovers + AppContainer.instance.wallCoverMarginStep > AppContainer.instance.wallCoverMarginMax) {
                    AppContainer.instance.wallCoverMarginMax
                } else {
                    AppContainer.instance.wallSpaceBetweenCovers + AppContainer.instance.wallCoverMarginStep
                }
            val coverWidth = settingsView.computeCoverWidth(
                AppContainer.instance.wallColumnCount, newSpaceBetweenCovers
            )
            val bestMatchCoverSize = CoverSize.forWidth(coverWidth)
            val currentCoverSize = AppContainer.instance.coversType
            // Only the spacing changes, so the span count stays as it is; only the adapter
            // dimensions and a rebind follow.
            AppContainer.instance.wallSpaceBetweenCovers = newSpaceBetweenCovers
            val adapter =
                if (settingsView.recyclerView == null) null else settingsView.recyclerView!!.adapter
            (adapter as? CollectionWallAdapter)?.updateDimensions(
                settingsView.getContext()
            )
            if (settingsView.recyclerView != null) {
                settingsView.recyclerView!!.adapter
                    ?.notifyDataSetChanged()
            }
        }

        /**
         * Decrease space between covers and recalculate cover size
         */
        private fun decreaseSpaceBetweenCovers(settingsView: WallCustomizationSettingsView, v: View?) {
            val newSpaceBetweenCovers: Int
            newSpaceBetweenCovers =
                if (AppContainer.instance.wallSpaceBetweenCovers - AppContainer.instance.wallCoverMarginStep < AppContainer.instance.wallCoverMarginMin) {
                    AppContainer.instance.wallCoverMarginMin
                } else {
                    AppContainer.instance.wallSpaceBetweenCovers - AppContainer.instance.wallCoverMarginStep
                }
            val coverWidth = settingsView.computeCoverWidth(
                AppContainer.instance.wallColumnCount, newSpaceBetweenCovers
            )
            val bestMatchCoverSize = CoverSize.forWidth(coverWidth)
            val currentCoverSize = AppContainer.instance.coversType
            // Less spacing widens each cover. If that calls for a larger cover size than
            // coversType, the dialog replaces the change and the spacing keeps its old value.
            if (bestMatchCoverSize.width > currentCoverSize.width) {
                settingsView.showCoverSizeDialog(bestMatchCoverSize)
            } else {
                AppContainer.instance.wallSpaceBetweenCovers = newSpaceBetweenCovers
                val adapter =
                    if (settingsView.recyclerView == null) null else settingsView.recyclerView!!.adapter
                (adapter as? CollectionWallAdapter)?.updateDimensions(
                    settingsView.getContext()
                )
                if (settingsView.recyclerView != null) {
                    settingsView.recyclerView!!.adapter
                        ?.notifyDataSetChanged()
                }
            }
        }

        /**
         * Reset all wall settings to default values
         */
        private fun resetToDefaults(settingsView: WallCustomizationSettingsView, v: View?) {
            // The stored settings are reset first, so every refresh below reads the defaults:
            // background, then span count, then dimensions and a rebind.
            AppContainer.instance.resetWallToDefaults()
            if (settingsView.wallView != null) {
                settingsView.wallView!!.updateBackgroundVisibility()
            }
            val layoutManager =
                if (settingsView.recyclerView == null) null else settingsView.recyclerView!!.layoutManager
            (layoutManager as? CollectionWallViewLayoutManager)?.setSpanCount(
                AppContainer.instance.wallColumnCount
            )
            val adapter =
                if (settingsView.recyclerView == null) null else settingsView.recyclerView!!.adapter
            (adapter as? CollectionWallAdapter)?.updateDimensions(
                settingsView.getContext()
            )
            if (settingsView.recyclerView != null) {
                settingsView.recyclerView!!.adapter
                    ?.notifyDataSetChanged()
            }
        }

        /**
         * Start a profile sync that reloads the covers
         */
        private fun startCoverReload(dialog: DialogInterface, id: Int) {
            // Builds default ProfilesSyncParams and starts a profile sync; the dialog and button
            // id passed by the click are not read.
            val options = SyncManager.ProfilesSyncParams()
            SyncManager.startProfileSync(options)
        }

        /**
         * When confirmation dialog is accepted, persist the selected cover size and reset covers
         */
        private fun onCoverSizeConfirmed(
            bestMatchCoverSize: CoverSize,
            settingsView: WallCustomizationSettingsView,
            dialog: DialogInterface,
            id: Int
        ) {
            // The new cover type is stored before the reset, so it persists even if the reset
            // reports an error. The column count or spacing that opened the dialog is not applied
            // here.
            AppContainer.instance.coversType = bestMatchCoverSize
            val results = MovieDatabase.resetCoversAndPosters()
            // resetCoversAndPosters returns a pair. A non-empty second is an error message shown
            // in ErrorDialog; otherwise first is formatted into the reload prompt.
            if (!TextUtils.isEmpty(results.second)) {
                ErrorDialog(settingsView.getContext(), results.second)
            } else {
                // The prompt cannot be cancelled, so the user must pick Yes, which starts the
                // sync, or Later, which closes it with covers already reset and no reload started.
                AlertDialog.Builder(settingsView.getContext())
                    .setTitle(R.string.reload_covers)
                    .setMessage(
                        java.lang.String.format(
                            settingsView.getResources()
                                .getString(R.string.dialog_message_resume_covers_reload),
                            results.first
                        )
                    )
                    .setCancelable(false)
                    .setPositiveButton(
                        settingsView.getResources().getString(R.string.yes),
                        DialogInterface.OnClickListener { di, i -> startCoverReload(di, i) })
                    .setNegativeButton(settingsView.getResources().getString(R.string.later), null)
                    .create()
                    .show()
            }
        }
    }
}
