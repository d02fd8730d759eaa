package app.itemdetails

import app.model.ItemColumn
import app.model.PersonalData
import api.request.SyncManager
import app.util.DialogHelper
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.util.ArrayList

/**
 * Listens to the item collection number
 * selection and triggers the backend update
 *
 * @property initialNumber selection before change
 */
class ItemCollectionSelectListener(private val initialNumber: Int, private val fragment: ItemDetailsFragment) : DialogHelper.CollectionNumberListener {

    /**
     * Cancelling or dismissing the dialog sends nothing to the backend.
     */
    override fun onCancelled() {
    }

    override fun onDismissed() {
    }

    /**
     * Hands the backend call to the sync manager
     *
     * @param number the newly selected number
     */
    override fun onNumberSelected(number: Int) {
        // Any exception, including a missing current item at the !! below, is shown to the user as
        // an error message instead of propagating.
        try {
            // Has the user chosen another selection?
            if (number != this.initialNumber) {
                val personalData = PersonalData()
                // -1 is the value onNumberCleared sends, so selecting a number never goes through
                // that path.
                personalData.collectionNumber = number

                // COLLECTION_NUMBER is the only column listed with this PersonalData.
                val dataFields : ArrayList<ItemColumn> = ArrayList()
                dataFields.add(ItemColumn.COLLECTION_NUMBER)

                val itemIds : ArrayList<String> = ArrayList()
                // The update is for the current item only, identified by its server ID.
                itemIds.add(this.fragment.getCurrentItem()!!.idOnServer)

                val request = SyncManager.SyncDataRequest(itemIds, personalData, dataFields)

                SyncManager.instance.startPersonalDataUpdate(request)
            }
        }
        catch (e: Exception) {
            (this.fragment.activity as? MainBaseActivity)?.showErrorMessage(e.message)
        }
    }

    /**
     * Deletes the collection number
     */
    override fun onNumberCleared() {
        try {
            // Has the user chosen another selection?
            if (-1 != this.initialNumber) {
                val personalData = PersonalData()
                personalData.collectionNumber = -1

                val dataFields : ArrayList<ItemColumn> = ArrayList()
                dataFields.add(ItemColumn.COLLECTION_NUMBER)

                val itemIds : ArrayList<String> = ArrayList()
                itemIds.add(this.fragment.getCurrentItem()!!.idOnServer)

                val request = SyncManager.SyncDataRequest(itemIds, personalData, dataFields)

                SyncManager.instance.startPersonalDataUpdate(request)
            }
        }
        catch (e: Exception) {
            (this.fragment.activity as? MainBaseActivity)?.showErrorMessage(e.message)
        }
    }
}
