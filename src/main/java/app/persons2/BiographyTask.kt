package app.persons2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.text.TextUtils
import api.request.ApiRequest
import api.request.ServiceCommand
import app.database.MovieDatabase
import app.model.BaseCollectionItem
import app.model.SearchFilter
import app.xml.GenericApiResponseParser
import java.net.URL

/**
 * Loads what the person details screen shows for one name: the person and biography from the
 * service's LoadPersonByName, the photo from the person's image address, and the collection's
 * titles that credit the person. The callback runs on the main thread with the first error met.
 */
class BiographyTask(private val personName: String?, private val callback: Callback) : AsyncTask<Void, Void, String?>() {

    interface Callback {
        fun onLoaded(person: SearchFilter?, photo: Bitmap?, collection: ArrayList<BaseCollectionItem>, errorText: String?)
    }

    private var person: SearchFilter? = null
    private var photo: Bitmap? = null
    private var collection = ArrayList<BaseCollectionItem>()

    override fun doInBackground(vararg params: Void?): String? {
        val request = ApiRequest(ServiceCommand.LoadPersonByName)
        request.addParam("personname", personName ?: "")
        request.get()
        if (!request.isSuccess()) {
            return request.errorMessage
        }
        @Suppress("UNCHECKED_CAST")
        person = (request.responseHandler as GenericApiResponseParser<SearchFilter?>).getResult()

        // The parser keeps the person's image address in nickname. Without a photo the screen
        // shows its placeholder.
        val imageUrl = person?.nickname
        if (!TextUtils.isEmpty(imageUrl)) {
            try {
                URL(imageUrl).openStream().use { photo = BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                photo = null
            }
        }

        val found = MovieDatabase.instance.findItemsByPerson(personName)
        collection = found.first
        return found.second
    }

    override fun onPostExecute(result: String?) {
        callback.onLoaded(person, photo, collection, result)
    }
}
