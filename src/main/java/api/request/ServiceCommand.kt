/*
 * Describes every web-service call the client can make as one enum constant. Each constant sets
 * whether the call needs a logged-in user, whether it goes over a secure connection, a timeout in
 * milliseconds, a default parameter array (or null) and an optional response parser. Where a
 * parser is given, it is an anonymous GenericApiResponseParser subclass whose parse() reads the
 * inherited document and hands it to one method of the XmlResponseParser.instance singleton. Enum
 * constants are created once, so each parser object, and any state it holds such as that document,
 * is shared by every request made with that command. hasParameter lets callers ask whether a
 * command declares a given parameter name.
 */
package api.request

import app.model.AppEdition
import app.model.MovieCovers as CoverState
import app.model.Disc
import app.model.PersonsInfo as ListViewPackage
import app.model.MovieItem as Movie
import app.model.MovieInfo
import app.model.PersonalData
import app.model.Poster
import app.model.SearchFilter
import app.model.SyncItem as ServiceSetting
import app.model.TvSeriesEpisode as TvEpisodeItem
import app.model.TvSeries
import app.xml.ApiResponse
import app.xml.CollectionSyncResult
import app.xml.CollectionsSyncResult
import app.xml.GenericApiResponseParser
import app.xml.RemoveMovieFromCollectionResult
import app.xml.RemoveTvSeriesFromCollectionResult
import app.xml.SearchState
import app.xml.SyncResult
import app.xml.XmlResponseParser

/**
 * Web service operations with their default request parameters and the parser for their XML response.
 */
enum class ServiceCommand(val requiresLogin: Boolean, val useSecure: Boolean, val timeoutMillis: Int, val parameters: Array<RequestParam>?, val responseParser: ApiResponse<*>?) {
    /**
     * Constructor arguments run in the order requiresLogin, useSecure, timeoutMillis, parameters,
     * responseParser, and every constant follows this layout. Here the call needs a login, uses a
     * secure connection, waits up to 30000 ms (30 seconds, the value most constants use) and
     * declares a single titleid parameter whose default is an empty string.
     */
    LoadDiscTitleCovers(true, true, 30000, arrayOf(RequestParam("titleid", "")), object : GenericApiResponseParser<CoverState>() {
        override fun parse(): CoverState {
            // The type argument CoverState (imported as an alias of MovieCovers) fixes what
            // parse() returns, and the XML itself is read from the document property inherited
            // from GenericApiResponseParser.
            return XmlResponseParser.instance.parseCovers(document)
        }
    }),
    /**
     * includechangedates is the one parameter here with a non-empty preset, "True"; seriesid and
     * languagecode start as empty strings.
     */
    LoadSeriePoster(true, true, 30000, arrayOf(RequestParam("seriesid", ""), RequestParam("languagecode", ""), RequestParam("includechangedates", "True")), object : GenericApiResponseParser<ArrayList<Poster>>() {
        override fun parse(): ArrayList<Poster> {
            return XmlResponseParser.instance.parsePosters(document)
        }
    }),
    /**
     * Like LoadSeriePoster and LoadMoviePoster this yields ArrayList<Poster>, but each of the
     * three calls a different XmlResponseParser method (getEpisodeImages, parsePosters,
     * getPosters), so the parsers cannot be swapped between them.
     */
    LoadEpisodeImage(true, true, 30000, arrayOf(RequestParam("episodeid", "")), object : GenericApiResponseParser<ArrayList<Poster>>() {
        override fun parse(): ArrayList<Poster> {
            return XmlResponseParser.instance.getEpisodeImages(document)
        }
    }),
    /**
     * The movie image setters take a locale parameter, while the TV variants further down take a
     * season parameter instead. All four image set/remove commands return a HashMap<String,
     * String>, each built by its own parser method.
     */
    SetMovieUserSelectedImage(true, true, 30000, arrayOf(RequestParam("elementid", ""), RequestParam("imageid", ""), RequestParam("picturetype", ""), RequestParam("locale", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseSyncStatus(document)
        }
    }),
    /**
     * Unlike SetMovieUserSelectedImage, removal sends no imageid, only elementid, picturetype and
     * locale.
     */
    RemoveMovieUserSelectedImage(true, true, 30000, arrayOf(RequestParam("elementid", ""), RequestParam("picturetype", ""), RequestParam("locale", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseSyncDatesCopy(document)
        }
    }),
    /**
     * Same shape as SetMovieUserSelectedImage except that season replaces locale, so
     * hasParameter("locale") is false for this constant.
     */
    SetTVUserSelectedImage(true, true, 30000, arrayOf(RequestParam("elementid", ""), RequestParam("imageid", ""), RequestParam("picturetype", ""), RequestParam("season", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseSyncResponse(document)
        }
    }),
    RemoveTVUserSelectedImage(true, true, 30000, arrayOf(RequestParam("elementid", ""), RequestParam("picturetype", ""), RequestParam("season", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.getSyncDates(document)
        }
    }),
    /**
     * Returns a list of posters, whereas LoadMovieInheritedCover just below takes the same two
     * parameters but returns a single Poster.
     */
    LoadMoviePoster(true, true, 30000, arrayOf(RequestParam("movieid", ""), RequestParam("languagecode", "")), object : GenericApiResponseParser<ArrayList<Poster>>() {
        override fun parse(): ArrayList<Poster> {
            return XmlResponseParser.instance.getPosters(document)
        }
    }),
    LoadMovieInheritedCover(true, true, 30000, arrayOf(RequestParam("movieid", ""), RequestParam("languagecode", "")), object : GenericApiResponseParser<Poster>() {
        override fun parse(): Poster {
            return XmlResponseParser.instance.getCover(document)
        }
    }),
    /**
     * responseParser is null, so this command carries no typed result of its own; only its flags,
     * timeout and three device parameters are defined.
     */
    RegisterNotificationDevice(true, true, 30000, arrayOf(RequestParam("deviceid", ""), RequestParam("devicemodel", ""), RequestParam("applicationname", "")), null),
    /**
     * Timeout is 120000 ms, that is 2 minutes, four times the usual 30 seconds. The result type
     * Disc? allows parseTitleTree to return null.
     */
    GetTitlesInBoxSet(true, true, 120000, arrayOf(RequestParam("titleid", "")), object : GenericApiResponseParser<Disc?>() {
        override fun parse(): Disc? {
            return XmlResponseParser.instance.parseTitleTree(document)
        }
    }),
    /**
     * ReportMissingMovie and ReportMissingTVSeries declare identical parameter lists (imdbid,
     * informexists) yet parse their replies with different methods, parseExists and
     * parseExistenceFlag.
     */
    ReportMissingMovie(true, true, 30000, arrayOf(RequestParam("imdbid", ""), RequestParam("informexists", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseExists(document)
        }
    }),
    ReportMissingTVSeries(true, true, 30000, arrayOf(RequestParam("imdbid", ""), RequestParam("informexists", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseExistenceFlag(document)
        }
    }),
    /**
     * Declares five parameters; loadtype and actorlimit also appear on several other Load commands
     * below.
     */
    LoadMovieWithPersonalData(true, true, 30000, arrayOf(RequestParam("movieid", ""), RequestParam("languagecode", ""), RequestParam("country", ""), RequestParam("actorlimit", ""), RequestParam("loadtype", "")), object : GenericApiResponseParser<Movie?>() {
        override fun parse(): Movie? {
            // The !! asserts that document is non-null. If it is null, parse() throws a
            // NullPointerException instead of returning null, even though the declared result
            // Movie? is nullable.
            return XmlResponseParser.instance.parseMovie2(document!!)
        }
    }),
    /**
     * dataversion is preset to "111", a value also preset on ContributeDiscTitleData. The two
     * cover file parameters and filename start empty.
     */
    UploadPersonalTitleDataAndCovers(true, true, 30000, arrayOf(RequestParam("filename", ""), RequestParam("titleid", ""), RequestParam("dataversion", "111"), RequestParam("frontcoverfile", ""), RequestParam("backcoverfile", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseTitleId(document)
        }
    }),
    /**
     * The result type is SearchFilter? here, not a person-specific model, so callers must handle a
     * null result.
     */
    LoadPersonByName(true, true, 30000, arrayOf(RequestParam("personname", "")), object : GenericApiResponseParser<SearchFilter?>() {
        override fun parse(): SearchFilter? {
            return XmlResponseParser.instance.parsePerson(document)
        }
    }),
    /**
     * parameters is null, so hasParameter returns false for every name asked of this constant.
     * SetNewsletterSettings below is its counterpart and has no parser.
     */
    GetNewsletterSettings(true, true, 30000, null, object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseNewsletterSettings(document)
        }
    }),
    SetNewsletterSettings(true, true, 30000, arrayOf(RequestParam("newsletter", ""), RequestParam("releasenotification", "")), null),
    /**
     * Read side of the collection settings pair; SetCollectionSettings sends its data through a
     * filename parameter and declares no parser.
     */
    GetCollectionSettings(true, true, 30000, null, object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.getCollectionSettings(document)
        }
    }),
    SetCollectionSettings(true, true, 30000, arrayOf(RequestParam("filename", "")), null),
    /**
     * Five parameters, including an evidence image and a user message alongside the two cover
     * files.
     */
    ContributeDiscTitleCovers(true, true, 30000, arrayOf(RequestParam("titleid", ""), RequestParam("frontcoverfile", ""), RequestParam("backcoverfile", ""), RequestParam("evidenceimage", ""), RequestParam("usermessage", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseSyncResult(document)
        }
    }),
    /**
     * No parameters at all, so the request is sent with only what the caller adds beyond this
     * table.
     */
    GetFriendCouponCode(true, true, 30000, null, object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseCouponCode(document)
        }
    }),
    /**
     * Differs from LoadEpisodeWithImage by the extra actorlimit parameter and by calling
     * getSourceInfoCopy rather than getSourceInfo.
     */
    LoadEpisodeWithPersonalDataAndImage(true, true, 30000, arrayOf(RequestParam("episodeid", ""), RequestParam("languagecode", ""), RequestParam("country", ""), RequestParam("actorlimit", "")), object : GenericApiResponseParser<TvEpisodeItem?>() {
        override fun parse(): TvEpisodeItem? {
            // Same non-null assertion as the other nullable loaders: a null document makes parse()
            // throw rather than yield null.
            return XmlResponseParser.instance.getSourceInfoCopy(document!!)
        }
    }),
    GetUserTVSeriesEpisodesWithTitles(true, true, 30000, arrayOf(RequestParam("seriesid", "")), object : GenericApiResponseParser<ArrayList<TvEpisodeItem>>() {
        override fun parse(): ArrayList<TvEpisodeItem> {
            return XmlResponseParser.instance.parseEpisodes(document)
        }
    }),
    /**
     * Declares twelve parameters, the longest list in the enum. Seven have non-empty presets:
     * dataversion "111", isboxset, contributeonlyparent, rollback, acceptduplication and personal
     * all "False", and addmovies "True". No parser is attached.
     */
    ContributeDiscTitleData(true, true, 30000, arrayOf(RequestParam("xmlfile", ""), RequestParam("dataversion", "111"), RequestParam("isboxset", "False"), RequestParam("contributeonlyparent", "False"), RequestParam("addmovies", "True"), RequestParam("rollback", "False"), RequestParam("acceptduplication", "False"), RequestParam("personal", "False"), RequestParam("titleid", ""), RequestParam("barcode", ""), RequestParam("country", ""), RequestParam("usermessage", "")), null),
    /**
     * This constant and the next define only flags and a timeout: both parameters and
     * responseParser are null.
     */
    TraktAuthentication(true, true, 30000, null, null),
    DisconnectTrakt(true, true, 30000, null, null),
    /**
     * Read side of a get/set pair; SetTraktSettings sends a filename and has no parser.
     */
    GetTraktSettings(true, true, 30000, null, object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseTraktSettings(document)
        }
    }),
    SetTraktSettings(true, true, 30000, arrayOf(RequestParam("filename", "")), null),
    /**
     * The first command that does not require a login. The others are ListDiscTitlesByPeriod, the
     * four search commands, LostAccount, CreateUser and AuthenticateFacebookUser, nine in all.
     * Every constant in the enum passes true for useSecure.
     */
    ListMoviesByPeriod(false, true, 30000, arrayOf(RequestParam("country", ""), RequestParam("datefrom", ""), RequestParam("dateto", ""), RequestParam("languagecode", ""), RequestParam("sortorder", "")), object : GenericApiResponseParser<ArrayList<Movie>>() {
        override fun parse(): ArrayList<Movie> {
            return XmlResponseParser.instance.parseMovieList(document)
        }
    }),
    /**
     * includeadult is preset to lowercase "false"; the other five parameters start empty.
     */
    ListDiscTitlesByPeriod(false, true, 30000, arrayOf(RequestParam("type", ""), RequestParam("results", ""), RequestParam("country", ""), RequestParam("datefrom", ""), RequestParam("dateto", ""), RequestParam("includeadult", "false")), object : GenericApiResponseParser<ArrayList<Disc>>() {
        override fun parse(): ArrayList<Disc> {
            return XmlResponseParser.instance.parseTitles(document)
        }
    }),
    /**
     * Preset search options: strict "false", includeadult "false", results "50" and includeenglish
     * "false". title is the only parameter left empty.
     */
    SearchMovieByTitleV2(false, true, 30000, arrayOf(RequestParam("strict", "false"), RequestParam("includeadult", "false"), RequestParam("results", "50"), RequestParam("includeenglish", "false"), RequestParam("title", "")), object : GenericApiResponseParser<ArrayList<Movie>>() {
        override fun parse(): ArrayList<Movie> {
            return XmlResponseParser.instance.parseMovies(document)
        }
    }),
    /**
     * Uses maxresults (preset "25") and useenglish where the movie and disc searches use results
     * and includeenglish. So hasParameter("results") is false here even though the command is also
     * a search.
     */
    SearchSeries(false, true, 30000, arrayOf(RequestParam("strict", "false"), RequestParam("includeadult", "false"), RequestParam("maxresults", "25"), RequestParam("useenglish", "false"), RequestParam("title", "")), object : GenericApiResponseParser<ArrayList<TvSeries>>() {
        override fun parse(): ArrayList<TvSeries> {
            return XmlResponseParser.instance.parseSeries(document)
        }
    }),
    /**
     * Shares its first six parameters and presets with SearchDiscTitleByBarcodeV2. Only the last
     * parameter (title or barcode) and the parser method (getItemsCopy or getItems) differ.
     */
    SearchDiscTitleByTitleV2(false, true, 30000, arrayOf(RequestParam("strict", "false"), RequestParam("includeadult", "false"), RequestParam("results", "50"), RequestParam("includeenglish", "false"), RequestParam("type", ""), RequestParam("country", ""), RequestParam("title", "")), object : GenericApiResponseParser<ArrayList<Disc>>() {
        override fun parse(): ArrayList<Disc> {
            return XmlResponseParser.instance.getItemsCopy(document)
        }
    }),
    SearchDiscTitleByBarcodeV2(false, true, 30000, arrayOf(RequestParam("strict", "false"), RequestParam("includeadult", "false"), RequestParam("results", "50"), RequestParam("includeenglish", "false"), RequestParam("type", ""), RequestParam("country", ""), RequestParam("barcode", "")), object : GenericApiResponseParser<ArrayList<Disc>>() {
        override fun parse(): ArrayList<Disc> {
            return XmlResponseParser.instance.getItems(document)
        }
    }),
    /**
     * ServiceSetting is the local alias for SyncItem, so parsePreferences yields a list of
     * SyncItem objects.
     */
    CheckPreferences(true, true, 30000, arrayOf(RequestParam("type", ""), RequestParam("returncontent", "")), object : GenericApiResponseParser<ArrayList<ServiceSetting>>() {
        override fun parse(): ArrayList<ServiceSetting> {
            return XmlResponseParser.instance.parsePreferences(document)
        }
    }),
    /**
     * Fire-and-forget shape: a single event parameter and no response parser.
     */
    RegisterUserEvent(true, true, 30000, arrayOf(RequestParam("event", "")), null),
    PostSetPreference(true, true, 30000, arrayOf(RequestParam("type", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseResponseStatus(document)
        }
    }),
    /**
     * Series and movie personal data come back as TvSeries? and Movie? respectively, built by
     * parsePersonalItem and getPersonal.
     */
    LoadSeriesPersonalData(true, true, 30000, arrayOf(RequestParam("seriesid", "")), object : GenericApiResponseParser<TvSeries?>() {
        override fun parse(): TvSeries? {
            return XmlResponseParser.instance.parsePersonalItem(document)
        }
    }),
    LoadMoviePersonalData(true, true, 30000, arrayOf(RequestParam("movieid", "")), object : GenericApiResponseParser<Movie?>() {
        override fun parse(): Movie? {
            return XmlResponseParser.instance.getPersonal(document)
        }
    }),
    /**
     * A null document triggers the !! in parse() and throws, so the nullable TvEpisodeItem? result
     * never covers that case.
     */
    LoadEpisodeWithImage(true, true, 30000, arrayOf(RequestParam("episodeid", ""), RequestParam("languagecode", ""), RequestParam("country", "")), object : GenericApiResponseParser<TvEpisodeItem?>() {
        override fun parse(): TvEpisodeItem? {
            return XmlResponseParser.instance.getSourceInfo(document!!)
        }
    }),
    /**
     * ListViewPackage is the local alias for PersonsInfo. The series, disc and movie person
     * loaders each use a different parser method: parsePersons2, parsePersons and getPersons.
     */
    LoadSeriesPersons(true, true, 30000, arrayOf(RequestParam("seriesid", ""), RequestParam("actorlimit", ""), RequestParam("country", ""), RequestParam("languagecode", ""), RequestParam("loadtype", "")), object : GenericApiResponseParser<ListViewPackage?>() {
        override fun parse(): ListViewPackage? {
            return XmlResponseParser.instance.parsePersons2(document)
        }
    }),
    /**
     * Takes only titleid, actorlimit and loadtype, with no country or languagecode, unlike the
     * movie and series person loaders.
     */
    LoadDiscTitlePersonsById(true, true, 30000, arrayOf(RequestParam("titleid", ""), RequestParam("actorlimit", ""), RequestParam("loadtype", "")), object : GenericApiResponseParser<ListViewPackage?>() {
        override fun parse(): ListViewPackage? {
            return XmlResponseParser.instance.parsePersons(document)
        }
    }),
    LoadMoviePersons(true, true, 30000, arrayOf(RequestParam("movieid", ""), RequestParam("actorlimit", ""), RequestParam("country", ""), RequestParam("languagecode", ""), RequestParam("loadtype", "")), object : GenericApiResponseParser<ListViewPackage?>() {
        override fun parse(): ListViewPackage? {
            return XmlResponseParser.instance.getPersons(document)
        }
    }),
    /**
     * Declares the same three names as LoadDiscTitleAndPersonalDataById but in a different order.
     * hasParameter matches by name only, so order does not affect it.
     */
    LoadDiscTitleByIdPro(true, true, 30000, arrayOf(RequestParam("titleid", ""), RequestParam("actorlimit", ""), RequestParam("loadtype", "")), object : GenericApiResponseParser<Disc?>() {
        override fun parse(): Disc? {
            // Throws on a null document through !!, like getPrimaryItem in the next constant,
            // which uses the non-Copy parser method.
            return XmlResponseParser.instance.getPrimaryItemCopy(document!!)
        }
    }),
    LoadDiscTitleAndPersonalDataById(true, true, 30000, arrayOf(RequestParam("titleid", ""), RequestParam("loadtype", ""), RequestParam("actorlimit", "")), object : GenericApiResponseParser<Disc?>() {
        override fun parse(): Disc? {
            return XmlResponseParser.instance.getPrimaryItem(document!!)
        }
    }),
    /**
     * Five parameters in a different order from LoadMovieWithPersonalData; parseSeries2 is a
     * separate method from the parseSeries used by SearchSeries.
     */
    LoadSeriesWithPersonalData(true, true, 30000, arrayOf(RequestParam("seriesid", ""), RequestParam("languagecode", ""), RequestParam("country", ""), RequestParam("loadtype", ""), RequestParam("actorlimit", "")), object : GenericApiResponseParser<TvSeries?>() {
        override fun parse(): TvSeries? {
            return XmlResponseParser.instance.parseSeries2(document!!)
        }
    }),
    LoadDiscTitleRatingAndTrailer(true, true, 30000, arrayOf(RequestParam("titleid", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseVideoInfo(document)
        }
    }),
    /**
     * The only command whose result is a Double?, the rating for the given element id and type.
     */
    LoadElementRating(true, true, 30000, arrayOf(RequestParam("elementid", ""), RequestParam("elementtype", "")), object : GenericApiResponseParser<Double?>() {
        override fun parse(): Double? {
            return XmlResponseParser.instance.getRating(document)
        }
    }),
    /**
     * Movie backdrops are looked up by imdbid, while SearchSerieBackdrop uses serieguid and the
     * parseBackdrops2 method.
     */
    SearchBackdrop(true, true, 30000, arrayOf(RequestParam("imdbid", "")), object : GenericApiResponseParser<ArrayList<MovieInfo>>() {
        override fun parse(): ArrayList<MovieInfo> {
            return XmlResponseParser.instance.parseBackdrops(document)
        }
    }),
    SearchSerieBackdrop(true, true, 30000, arrayOf(RequestParam("serieguid", "")), object : GenericApiResponseParser<ArrayList<MovieInfo>>() {
        override fun parse(): ArrayList<MovieInfo> {
            return XmlResponseParser.instance.parseBackdrops2(document)
        }
    }),
    /**
     * Account commands: LostAccount, CreateUser and AuthenticateFacebookUser need no login, while
     * ChangeUserInformation does. Each reads its reply with a separate method (getEmptyMap,
     * getEmptyMapC, getEmptyMapB, parseUserProfile).
     */
    LostAccount(false, true, 30000, arrayOf(RequestParam("email", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.getEmptyMap(document)
        }
    }),
    CreateUser(false, true, 30000, arrayOf(RequestParam("username", ""), RequestParam("password", ""), RequestParam("name", ""), RequestParam("email", ""), RequestParam("newsletter", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.getEmptyMapC(document)
        }
    }),
    ChangeUserInformation(true, true, 30000, arrayOf(RequestParam("name", ""), RequestParam("email", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.getEmptyMapB(document)
        }
    }),
    AuthenticateFacebookUser(false, true, 30000, arrayOf(RequestParam("accesstoken", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseUserProfile(document)
        }
    }),
    /**
     * An upload with only a filename parameter and no parser.
     */
    UploadFileV2(true, true, 30000, arrayOf(RequestParam("filename", "")), null),
    /**
     * The four language and country change commands each take one id plus one setting and each
     * call their own synchronization parser method.
     */
    ChangeTVSeriesLanguage(true, true, 30000, arrayOf(RequestParam("seriesid", ""), RequestParam("languagecode", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseSyncDates2(document)
        }
    }),
    ChangeTVSeriesCountry(true, true, 30000, arrayOf(RequestParam("seriesid", ""), RequestParam("country", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.getSynchronizationStatus(document)
        }
    }),
    ChangeMovieLanguage(true, true, 30000, arrayOf(RequestParam("movieid", ""), RequestParam("languagecode", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.getSynchronizationDates(document)
        }
    }),
    ChangeMovieCountry(true, true, 30000, arrayOf(RequestParam("movieid", ""), RequestParam("country", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.getSynchronizationInfo(document)
        }
    }),
    /**
     * Timeout 600000 ms, that is 10 minutes, the longest in the enum. No parameters are declared.
     */
    ClearCollection(true, true, 600000, null, object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseSynchronizedDate(document)
        }
    }),
    /**
     * Timeout 5000 ms (5 seconds), the shortest in the enum. It shares parseSynchronizedDate with
     * ClearCollection; no other parse method is used by two constants.
     */
    CheckCollectionSyncDate(true, true, 5000, arrayOf(RequestParam("confirmed", ""), RequestParam("amazonid", ""), RequestParam("id", ""), RequestParam("username", ""), RequestParam("password", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseSynchronizedDate(document)
        }
    }),
    /**
     * Same five parameter names as CheckCollectionSyncDate, but it waits 10000 ms (10 seconds) and
     * reads the reply with parseUserInfo.
     */
    CheckCollection(true, true, 10000, arrayOf(RequestParam("confirmed", ""), RequestParam("amazonid", ""), RequestParam("id", ""), RequestParam("username", ""), RequestParam("password", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseUserInfo(document)
        }
    }),
    RemoveTVEpisodeFromUserCollection(true, true, 30000, arrayOf(RequestParam("episodeid", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseSyncDatesThird(document)
        }
    }),
    /**
     * Removal of a series or a movie returns a dedicated result type instead of the HashMap most
     * commands produce.
     */
    RemoveTVSeriesFromUserCollection(true, true, 30000, arrayOf(RequestParam("seriesid", "")), object : GenericApiResponseParser<RemoveTvSeriesFromCollectionResult>() {
        override fun parse(): RemoveTvSeriesFromCollectionResult {
            return XmlResponseParser.instance.parseTvSeriesResponse(document)
        }
    }),
    RemoveMovieFromUserCollection(true, true, 30000, arrayOf(RequestParam("movieid", "")), object : GenericApiResponseParser<RemoveMovieFromCollectionResult>() {
        override fun parse(): RemoveMovieFromCollectionResult {
            return XmlResponseParser.instance.parseMovieResponse(document)
        }
    }),
    /**
     * Besides titleid this takes removemovies and returns a SyncResult from parseSyncResult2.
     */
    RemoveTitleFromCollection(true, true, 30000, arrayOf(RequestParam("titleid", ""), RequestParam("removemovies", "")), object : GenericApiResponseParser<SyncResult>() {
        override fun parse(): SyncResult {
            return XmlResponseParser.instance.parseSyncResult2(document)
        }
    }),
    LoadDiscTitlePersonalData(true, true, 30000, arrayOf(RequestParam("titleid", "")), object : GenericApiResponseParser<PersonalData?>() {
        override fun parse(): PersonalData? {
            return XmlResponseParser.instance.parsePersonalData(document)
        }
    }),
    /**
     * Timeout 120000 ms (2 minutes) and no parameters. The result is CollectionsSyncResult,
     * plural, not the CollectionSyncResult that PostAddTitleToCollectionExtended returns.
     */
    GetElementsInCollectionSimpleV2(true, true, 120000, null, object : GenericApiResponseParser<CollectionsSyncResult>() {
        override fun parse(): CollectionsSyncResult {
            return XmlResponseParser.instance.parseCollection(document)
        }
    }),
    /**
     * The PostChange commands each take one id and read their reply with a distinct parseSyncDates
     * variant.
     */
    PostChangeTVEpisodeInCollectionExtended(true, true, 30000, arrayOf(RequestParam("episodeid", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseSyncDatesExtra(document)
        }
    }),
    PostChangeTVSeriesInCollectionExtendedV2(true, true, 30000, arrayOf(RequestParam("seriesid", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseSyncDatesLast(document)
        }
    }),
    PostChangeTitleInCollectionExtended(true, true, 30000, arrayOf(RequestParam("titleid", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseSyncDatesEnd(document)
        }
    }),
    /**
     * Takes categories alongside titleid; its reply is parsed by parseSyncDatesOther.
     */
    ChangeTitleCategories(true, true, 30000, arrayOf(RequestParam("titleid", ""), RequestParam("categories", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseSyncDatesOther(document)
        }
    }),
    PostChangeMovieInCollectionExtended(true, true, 30000, arrayOf(RequestParam("movieid", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseSyncDatesFinal(document)
        }
    }),
    /**
     * Episode additions take no type parameter, while the movie and series additions below also
     * declare type.
     */
    AddTVEpisodeToUserCollection(true, true, 30000, arrayOf(RequestParam("episodeid", ""), RequestParam("languagecode", ""), RequestParam("country", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseSyncInfo2(document)
        }
    }),
    PostAddMovieToUserCollectionExtended(true, true, 30000, arrayOf(RequestParam("movieid", ""), RequestParam("languagecode", ""), RequestParam("country", ""), RequestParam("type", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseSyncDatesAgain(document)
        }
    }),
    PostAddTVSeriesToUserCollectionExtended(true, true, 30000, arrayOf(RequestParam("seriesid", ""), RequestParam("languagecode", ""), RequestParam("country", ""), RequestParam("type", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseSyncDatesLater(document)
        }
    }),
    /**
     * The Add*Watched commands take five parameters including notes and how. The matching
     * Remove*Watched commands take only the id, datewatched and name.
     */
    AddTitleWatched(true, true, 30000, arrayOf(RequestParam("titleid", ""), RequestParam("datewatched", ""), RequestParam("name", ""), RequestParam("notes", ""), RequestParam("how", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseSyncState(document)
        }
    }),
    RemoveTitleWatched(true, true, 30000, arrayOf(RequestParam("titleid", ""), RequestParam("datewatched", ""), RequestParam("name", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.getSyncDatesAndFlags(document)
        }
    }),
    AddMovieWatched(true, true, 30000, arrayOf(RequestParam("movieid", ""), RequestParam("datewatched", ""), RequestParam("name", ""), RequestParam("notes", ""), RequestParam("how", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseSyncDates(document)
        }
    }),
    RemoveMovieWatched(true, true, 30000, arrayOf(RequestParam("movieid", ""), RequestParam("datewatched", ""), RequestParam("name", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseSyncDatesSecond(document)
        }
    }),
    AddEpisodeWatched(true, true, 30000, arrayOf(RequestParam("episodeid", ""), RequestParam("datewatched", ""), RequestParam("name", ""), RequestParam("notes", ""), RequestParam("how", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseSyncInfo(document)
        }
    }),
    RemoveEpisodeWatched(true, true, 30000, arrayOf(RequestParam("episodeid", ""), RequestParam("datewatched", ""), RequestParam("name", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseSyncDatesFirst(document)
        }
    }),
    /**
     * addmovies is preset to lowercase "true", unlike the "True" preset on
     * ContributeDiscTitleData. The reply is a CollectionSyncResult.
     */
    PostAddTitleToCollectionExtended(true, true, 30000, arrayOf(RequestParam("titleid", ""), RequestParam("addmovies", "true"), RequestParam("country", ""), RequestParam("languagecode", ""), RequestParam("withchildren", ""), RequestParam("type", "")), object : GenericApiResponseParser<CollectionSyncResult>() {
        override fun parse(): CollectionSyncResult {
            return XmlResponseParser.instance.parseSyncLibrary(document)
        }
    }),
    /**
     * TV reports identify the element by a generic id plus type, while the movie report uses
     * movieid and the disc report uses titleid without language or country.
     */
    ReportTVElementIncorrectData(true, true, 30000, arrayOf(RequestParam("type", ""), RequestParam("id", ""), RequestParam("language", ""), RequestParam("country", ""), RequestParam("description", ""), RequestParam("evidenceimages", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseDataChanged(document)
        }
    }),
    ReportMovieElementIncorrectData(true, true, 30000, arrayOf(RequestParam("type", ""), RequestParam("movieid", ""), RequestParam("language", ""), RequestParam("country", ""), RequestParam("description", ""), RequestParam("evidenceimages", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseChangeFlags(document)
        }
    }),
    ReportDiscTitleIncorrectData(true, true, 30000, arrayOf(RequestParam("titleid", ""), RequestParam("description", ""), RequestParam("evidenceimages", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.getChangeFlags(document)
        }
    }),
    /**
     * Both feature commands take only featurename; one returns the grace period end map, the other
     * a points map.
     */
    CreateGracePeriodForFeature(true, true, 30000, arrayOf(RequestParam("featurename", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.getGracePeriodEnd(document)
        }
    }),
    CheckUserPointsAndGraceForFeature(true, true, 30000, arrayOf(RequestParam("featurename", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parsePointsInfo(document)
        }
    }),
    /**
     * The date checks for discs, series and movies each use a separate changed-flags or
     * changed-nodes parser.
     */
    CheckDiscTitleDates(true, true, 30000, arrayOf(RequestParam("titleid", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseChangedFlags(document)
        }
    }),
    CheckTVSeriesDates(true, true, 30000, arrayOf(RequestParam("seriesid", ""), RequestParam("languagecode", ""), RequestParam("country", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseChangedNodesAlt(document)
        }
    }),
    CheckMovieDates(true, true, 30000, arrayOf(RequestParam("movieid", ""), RequestParam("languagecode", ""), RequestParam("country", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseChangedNodes(document)
        }
    }),
    /**
     * The parser returns a non-null String here, whereas ConfirmCouponCode declares String? for
     * its text result.
     */
    IsProductPurchased(true, true, 30000, arrayOf(RequestParam("account", "")), object : GenericApiResponseParser<String>() {
        override fun parse(): String {
            return XmlResponseParser.instance.getResponseText(document)
        }
    }),
    /**
     * Returns a list of AppEdition entries read by parseClients, keyed by the same account
     * parameter as IsProductPurchased.
     */
    GetUserPriorPurchaseStatus(true, true, 30000, arrayOf(RequestParam("account", "")), object : GenericApiResponseParser<ArrayList<AppEdition>>() {
        override fun parse(): ArrayList<AppEdition> {
            return XmlResponseParser.instance.parseClients(document)
        }
    }),
    /**
     * No parameters and no parser are declared for this command.
     */
    PostRegisterProductPurchaseExtended(true, true, 30000, null, null),
    /**
     * The only command whose parser yields a Boolean, taken from isResponseTrue.
     */
    IsDiscTitleBarcodeOnSticker(true, true, 30000, arrayOf(RequestParam("barcode", "")), object : GenericApiResponseParser<Boolean>() {
        override fun parse(): Boolean {
            return XmlResponseParser.instance.isResponseTrue(document)
        }
    }),
    /**
     * This and the next two constants declare parameters but no parser.
     */
    ReportPurchaseResponse(true, true, 30000, arrayOf(RequestParam("response", "")), null),
    SetAccountDetails(true, true, 30000, arrayOf(RequestParam("newusername", ""), RequestParam("newpassword", ""), RequestParam("newname", ""), RequestParam("newemail", ""), RequestParam("locale", "")), null),
    ReportCrash(true, true, 30000, arrayOf(RequestParam("filename", ""), RequestParam("description", ""), RequestParam("version", ""), RequestParam("versionid", ""), RequestParam("deviceid", "")), null),
    /**
     * No parameters; parseMessages returns a list of SearchState objects.
     */
    CheckMessages(true, true, 30000, null, object : GenericApiResponseParser<ArrayList<SearchState>>() {
        override fun parse(): ArrayList<SearchState> {
            return XmlResponseParser.instance.parseMessages(document)
        }
    }),
    MessageDisplayed(true, true, 30000, arrayOf(RequestParam("id", "")), null),
    ConfirmCouponCode(true, true, 30000, arrayOf(RequestParam("code", "")), object : GenericApiResponseParser<String?>() {
        override fun parse(): String? {
            return XmlResponseParser.instance.parseResponseText(document)
        }
    }),
    PostAddDiscTitleMissingDataExtended(true, true, 30000, arrayOf(RequestParam("titleid", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.getResponseNodeCount(document)
        }
    }),
    PostAddMovieMissingDataExtended(true, true, 30000, arrayOf(RequestParam("movieid", ""), RequestParam("country", ""), RequestParam("languagecode", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.getResponseNodeCheck(document)
        }
    }),
    /**
     * The last constant, so its entry ends with a semicolon, which Kotlin requires before the
     * enum's members. It declares seven parameters, all empty by default.
     */
    ContributeMovieImage(true, true, 30000, arrayOf(RequestParam("elementid", ""), RequestParam("usermessage", ""), RequestParam("type", ""), RequestParam("filename", ""), RequestParam("subtype", ""), RequestParam("alignment", ""), RequestParam("languagecode", "")), object : GenericApiResponseParser<HashMap<String, String>>() {
        override fun parse(): HashMap<String, String> {
            return XmlResponseParser.instance.parseEmptyResponse(document)
        }
    });

    /**
     * Reports whether this command's default parameter array declares a parameter with exactly the
     * given name. For example LoadSeriePoster.hasParameter("languagecode") is true,
     * LoadSeriePoster.hasParameter("LanguageCode") is false because the comparison is
     * case-sensitive, and GetNewsletterSettings answers false for any name.
     */
    fun hasParameter(parameterName: String): Boolean {
        // A null parameters array means no parameters at all, so the answer is false without
        // scanning.
        if (parameters == null) return false
        // Linear scan in declaration order; the first match returns at once, so repeated names
        // would not change the result.
        for (parameter in parameters) {
            if (parameter.name == parameterName) {
                return true
            }
        }
        // Also reached for an empty array or when no name matched.
        return false
    }
}
