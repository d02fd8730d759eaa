package app.xml

import android.text.TextUtils
import api.request.SyncManager
import app.database.MovieDatabase
import app.database.StorageManager
import app.model.CoverInfo
import app.model.DataSource
import app.model.ListViewPackage
import app.model.MediaType2
import app.model.Movie
import app.model.Poster
import org.w3c.dom.Document
import org.w3c.dom.Element

object XmlResponseParser {

    /**
     * Each key is added only if its first tag exists and reads without an exception. A null
     * document gives an empty map.
     */
    fun parseVideoInfo(doc: Document?) = HashMap<String, String>().apply {
        doc?.getElementsByTagName("Rating")?.let {
            if (it.length > 0)
                try {
                    put("Rating", it.item(0).attributes.getNamedItem("Decimal").textContent)
                } catch (ignore: Exception) {
                }
        }

        doc?.getElementsByTagName("Trailer")?.let {
            if (it.length > 0)
                try {
                    put("Trailer", it.item(0).textContent)
                } catch (ignore: Exception) {
                }
        }

        doc?.getElementsByTagName("YouTubeTrailerId")?.let {
            if (it.length > 0)
                try {
                    put("YouTubeTrailerId", it.item(0).textContent)
                } catch (ignore: Exception) {
                }
        }
    }

    /* Extract the decimal rating from the DOM document. */
    fun getRating(doc: Document?): Double? {
        // This dereferences doc first, so a null document throws here, while a missing Decimal
        // attribute or non-numeric text gives null.
        val ratings = doc!!.getElementsByTagName("Rating")
        return if (ratings.length > 0)
            try {
                (ratings.item(0).attributes.getNamedItem("Decimal").textContent).toDouble()
            } catch (ignore: Exception) {
                null
            }
        else null
    }

    /* Extract the episode Images list from the DOM document. */
    fun getEpisodeImages(doc: Document?) =
        ArrayList<Poster>().apply {
            // Only Images under the first Episode element are read. Nodes for which parseItem2
            // returns null are skipped.
            doc?.getElementsByTagName("Episode")?.item(0)?.let {
                (it as Element).getElementsByTagName("Images").item(0)?.let {
                    try {
                        // Get list of images
                        val list = (it as Element).getElementsByTagName("Image")
                        repeat(list.length) { index: Int ->
                            XmlResponseParser.parseItem2(list.item(index))?.apply {
                                add(this)
                            }
                        }
                    } catch (ignore: Exception) {
                    }
                }
            }
        }

    /* Extract the Cover from the DOM document. */
    fun getCover(doc: Document?) =
        Poster().apply {
            doc?.getElementsByTagName("Cover")?.item(0)?.let { node ->
                try {
                    // -1 marks an absent Resolution attribute. A non-numeric value throws before
                    // any field is set, so every field keeps the Poster defaults.
                    var resolution = -1
                    node.attributes?.getNamedItem("Resolution")?.textContent?.let {
                        resolution = it.toInt()
                    }
                    this.resolution = resolution
                    file = node.attributes?.getNamedItem("File")?.textContent
                    thumbFile = node.attributes?.getNamedItem("ThumbFile")?.textContent
                    bigThumbFile = node.attributes?.getNamedItem("BigThumbFile")?.textContent
                    mediumFile = node.attributes?.getNamedItem("MediumFile")?.textContent
                    hash = node.attributes?.getNamedItem("Hash")?.textContent
                } catch (ignore: Exception) {
                }
            }
        }

    /* Parse personal data to app DB. */
    fun getPersonal(doc: Document?): Movie? {
        // This stays null when the Personal block or its Id element is missing.
        var movie: Movie? = null
        doc?.getElementsByTagName("Personal")?.let {
            try {
                val guid = ((it.item(0) as Element).getElementsByTagName("Id").item(0) as Element).textContent
                movie = MovieDatabase.createItem(guid, DataSource.DB, MediaType2.MOVIE) as Movie?
                parseItem(it.item(0) as Element)?.apply {
                    movie?.personalData?.copyFrom(this)
                }
                // Posters are read from the first Posters tag anywhere in the document, not from
                // inside Personal. Failures here are caught separately, so personal data already
                // copied is kept.
                doc?.getElementsByTagName("Posters")?.let {
                    try {
                        val nodeList = (it.item(0) as Element).getElementsByTagName("Poster")
                        repeat(nodeList.length) { index: Int ->
                            XmlResponseParser.parseItem2(nodeList.item(index))?.apply {
                                movie?.versions?.add(this)
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
            } catch (e: Exception) {
            }
        }
        return movie
    }

    /* Create the list of persons from the DOM document. */
    fun getPersons(document: Document?): ListViewPackage? =
        (document?.getElementsByTagName("Persons")?.item(0) as? Element)?.let { properNode ->
            properNode.getElementsByTagName("Person")?.let { nodeList ->
                ListViewPackage().apply {
                    repeat(nodeList.length) { index: Int ->
                        XmlResponseParser.parsePerson(nodeList.item(index))?.apply {
                            persons.add(this)
                        }
                    }
                }
            }
        }

    /* Extract the movie Posters list from the DOM document. */
    fun getPosters(doc: Document?) =
        ArrayList<Poster>().apply {
            // Only Posters under the first Movie element are read. Without a Movie tag, the result
            // is an empty list.
            doc?.getElementsByTagName("Movie")?.item(0)?.let {
                (it as Element).getElementsByTagName("Posters").item(0)?.let {
                    try {
                        // Get list of posters
                        val list = (it as Element).getElementsByTagName("Poster")
                        repeat(list.length) { index: Int ->
                            XmlResponseParser.parseItem2(list.item(index))?.apply {
                                add(this)
                            }
                        }
                    } catch (ignore: Exception) {
                    }
                }
            }
        }

    /* Compare hashes and download image if changed. */
    fun validateImage(doc: Document?, validateAgainstHash: String?, updateHashes: Boolean): Boolean {
        // A null document fails validation, but a document without any Image tag passes.
        if (doc == null) return false
        doc.let {
            val images = it.getElementsByTagName("Image")
            // process episode images
            if (images.length > 0) {
                val FILE_NODE = "File"
                val HASH_NODE = "Hash"
                val GUID_NODE = "EpisodeGuid"
                // Only the first Image node is checked. Missing attributes fall back to an empty
                // string, so the cover path is built from an empty guid.
                val imageUrl = getAttributeValue(images.item(0), FILE_NODE, "")
                val imageHash = getAttributeValue(images.item(0), HASH_NODE, "")
                val episodeGuid = getAttributeValue(images.item(0), GUID_NODE, "")
                val imageDestPath = StorageManager.getCoverFilePath(episodeGuid ?: "", CoverInfo.CoverSize.FULL_SIZE, CoverInfo.CoverSide.FRONT)
                // When the hashes match, no download is made, the stored hash is left as it is,
                // and the method returns true.
                if (imageHash != validateAgainstHash) {
                    // Download image
                    return if (!TextUtils.isEmpty(SyncManager.downloadImageFile(imageUrl, imageDestPath))) {
                        false // a non-empty download result fails the validation
                    } else {
                        // Update episode cover hash
                        if (updateHashes) MovieDatabase.updateImageHash(episodeGuid ?: "", imageHash ?: "")
                        true
                    }
                }
            }
        }
        return true
    }

}
