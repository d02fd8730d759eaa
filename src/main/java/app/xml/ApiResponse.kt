package app.xml

import org.w3c.dom.Document

/**
 * The reply reader a ServiceCommand holds: ApiRequest hands it the parsed reply document, and it
 * turns that document into the command's result.
 */
abstract class ApiResponse<T> {

    /** The last reply document handed to parse(Document?); null before any reply or when the reply had none. */
    var document: Document? = null
        protected set

    protected var parsed: T? = null

    /** Reads the command's result out of [document]. */
    abstract fun parse(): T

    fun parse(document: Document?) {
        this.document = document
        parsed = parse()
    }
}
