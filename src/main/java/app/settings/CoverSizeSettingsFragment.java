/*
 * Shows the cover sizes as check boxes that act as a single choice, and applies a chosen size to
 * AppSettings. Changes arrive through onSharedPreferenceChanged while the screen is resumed. A
 * size narrower than the current default is refused with a dialog that unchecks it again. A
 * checked size that is equal or wider unchecks the others, is saved, and closes the screen.
 * suppressNextChange links the dialog's revert to the listener, so the change the revert causes is
 * ignored.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.preference.CheckBoxPreference;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;
import dk.alvelor.mymoviesforandroidcore.ui.settings.SelectableCheckBoxPreference;

import app.model.CoverInfo;

import app.core.AppSettings;

import app.util.FragmentRouter;

public class CoverSizeSettingsFragment extends AddPlayerBaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Stays null until a size has been applied; after that, getExtraArgs returns an empty bundle
	 * instead of null.
	 */
	private Bundle resultBundle = null;
	/**
	 * Set just before a programmatic uncheck, so that the listener skips the one change callback
	 * this causes; the listener clears it again.
	 */
	private boolean suppressNextChange = false;

	@Override
	public FragmentRouter.Screen getScreen()
	{
		return FragmentRouter.Screen.COVER_SIZE_SETTINGS;
	}

	@Override
	public Bundle getExtraArgs()
	{
		return resultBundle;
	}

	@Override
	public int getTitleResId()
	{
		return R.string.setting_title_cover_size;
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
		addPreferencesFromResource(R.xml.cover_size_settings);
		// Marks the stored cover type after the resource is loaded, since findPreference only
		// finds these check boxes once they have been added.
		updateCoverSizeCheckboxes();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.settings, container, false);
		ViewGroup preferencesContainer = v.findViewById(R.id.preferences_list_container);
		// The preference list is placed inside the settings layout's container rather than used as
		// the root view; a null list leaves the container empty.
		View preferences = super.onCreateView(inflater, preferencesContainer, savedInstanceState);
		if (preferences != null)
			preferencesContainer.addView(preferences);
		return v;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// The listener is registered in onResume and removed here, so changes made while paused
		// are not handled by this screen.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if (suppressNextChange)
		{
			suppressNextChange = false;
			return;
		}

		// Keys that are not cover size labels map to UNDEFINED and are ignored, so other
		// preferences in the same storage pass through untouched.
		final CoverInfo.CoverSize selectedSize = CoverInfo.CoverSize.Companion.fromLabel(key);

		if (selectedSize == CoverInfo.CoverSize.UNDEFINED)
		{
			return;
		}

		final CoverInfo.CoverSize currentSize = AppSettings.getInstance().getDefaultCoversType();
		// Compares widths rather than enum order: a selected width below the default cover type's
		// width counts as a downgrade and is refused.
		if (selectedSize.getWidth() < currentSize.getWidth())
		{
			showCannotDowngradeDialog(selectedSize);
			return;
		}

		// A change to false, such as the unchecking done in the loop below, stops here; only a
		// newly checked size is applied.
		boolean isChecked = sharedPreferences.getBoolean(selectedSize.getLabel(), false);
		
		if (isChecked)
		{
			// Unchecks each other size that has a check box on this screen, so the selection
			// behaves like a single choice.
			for (CoverInfo.CoverSize size : CoverInfo.CoverSize.values())
			{
				if (size == selectedSize)
				{
					continue;
				}

				SelectableCheckBoxPreference checkBoxPref = (SelectableCheckBoxPreference)findPreference(size.getLabel());
				if (checkBoxPref != null)
				{
					checkBoxPref.setCheckedInPreferences(false);
				}
			}

			// The size is saved only after the other boxes are unchecked.
			AppSettings.getInstance().setCoversType(selectedSize);

			resultBundle = new Bundle();
			((MainBaseActivity)getActivity()).popBackIfNotCollection(this);
		}
	}

	private void updateCoverSizeCheckboxes()
	{
		// Any type other than FULL_SIZE or MEDIUM, UNDEFINED included, is shown as BIG_THUMB
		// checked.
		switch (AppSettings.getInstance().getCoversType())
		{
		case FULL_SIZE:
			((CheckBoxPreference)findPreference(CoverInfo.CoverSize.FULL_SIZE.getLabel())).setChecked(true);
			((CheckBoxPreference)findPreference(CoverInfo.CoverSize.MEDIUM.getLabel())).setChecked(false);
			((CheckBoxPreference)findPreference(CoverInfo.CoverSize.BIG_THUMB.getLabel())).setChecked(false);
			break;
		case MEDIUM:
			((CheckBoxPreference)findPreference(CoverInfo.CoverSize.MEDIUM.getLabel())).setChecked(true);
			((CheckBoxPreference)findPreference(CoverInfo.CoverSize.FULL_SIZE.getLabel())).setChecked(false);
			((CheckBoxPreference)findPreference(CoverInfo.CoverSize.BIG_THUMB.getLabel())).setChecked(false);
			break;
		default:
			((CheckBoxPreference)findPreference(CoverInfo.CoverSize.BIG_THUMB.getLabel())).setChecked(true);
			((CheckBoxPreference)findPreference(CoverInfo.CoverSize.FULL_SIZE.getLabel())).setChecked(false);
			((CheckBoxPreference)findPreference(CoverInfo.CoverSize.MEDIUM.getLabel())).setChecked(false);
			break;
		}
	}

	private void revertCoverSizeSelection(CoverInfo.CoverSize selectedSize, DialogInterface dialog, int which)
	{
		SelectableCheckBoxPreference checkBoxPref = (SelectableCheckBoxPreference)findPreference(selectedSize.getLabel());
		if (checkBoxPref != null)
		{
			// Suppress the next change callback for the programmatic revert
			suppressNextChange = true;
			checkBoxPref.setCheckedInPreferences(false);
		}
	}

	/**
	 * Both the OK button and cancelling the dialog call revertCoverSizeSelection, so the refused
	 * size does not stay checked.
	 */
	private void showCannotDowngradeDialog(final CoverInfo.CoverSize selectedSize)
	{
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.setting_title_cover_size)
			.setMessage(R.string.dialog_message_cant_change_to_lower_cover_type)
			.setPositiveButton(R.string.ok, (dialog, which) -> revertCoverSizeSelection(selectedSize, dialog, which))
			.setOnCancelListener(dialog -> revertCoverSizeSelection(selectedSize, dialog, DialogInterface.BUTTON_NEGATIVE))
			.create()
			.show();
	}

	// -------------------------------
	// Action bar menu
	// ------------------------------- 
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// Removes every item, so this screen shows no action bar actions.
		menu.clear();
	}
}
