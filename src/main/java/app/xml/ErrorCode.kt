package app.xml

/** Outcome of one exchange with the service, as ResponseParser and app.api.ApiRequest set it. */
enum class ErrorCode {
    NO_ERROR,
    COMMUNICATION_WITH_SERVER_ERROR,
    FAILED_PARSE_XML_TO_DOM,
    MYMOVIES_SERVICE_ERROR
}
