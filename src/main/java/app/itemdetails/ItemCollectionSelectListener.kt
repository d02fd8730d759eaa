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
     * The details screen opens the dialog with its number field and without "do not assign", so
     * the next number and do-not-assign buttons are hidden and send nothing to the backend.
     */
    override fun onNextNumber() {
    }

    override fun onNotAssigned() {
    }

    /**
     * Hands the backend call to the sync manager
     *
     * @param number the newly selected number
     */
    override fun onNumberEntered(number: Int) {
        // Any exception, including a missing current item at the !! below, is shown to the user as
        // an error message instead of propagating.
        try {
            // Has the user chosen another selection?
            if (number != this.initialNumber) {
                val personalData = PersonalData()
                // -1 is the value onNotSpecified sends, so selecting a number never goes through
                // that path.
                personalData.collectionNumber = number

                // COLLECTION_NUMBER is the only column listed with this PersonalData.
                val dataFields : ArrayList<ItemColumn> = ArrayList()
                dataFields.add(ItemColumn.COLLECTION_NUMBER)

                val itemIds : ArrayList<String> = ArrayList()
                // The update is for the current item only, identified by its server ID.
                itemIds.add(this.fragment.currentItem!!.idOnServer)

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
    override fun onNotSpecified() {
        try {
            // Has the user chosen another selection?
            if (-1 != this.initialNumber) {
                val personalData = PersonalData()
                personalData.collectionNumber = -1

                val dataFields : ArrayList<ItemColumn> = ArrayList()
                dataFields.add(ItemColumn.COLLECTION_NUMBER)

                val itemIds : ArrayList<String> = ArrayList()
                itemIds.add(this.fragment.currentItem!!.idOnServer)

                val request = SyncManager.SyncDataRequest(itemIds, personalData, dataFields)

                SyncManager.instance.startPersonalDataUpdate(request)
            }
        }
        catch (e: Exception) {
            (this.fragment.activity as? MainBaseActivity)?.showErrorMessage(e.message)
        }
    }
}
