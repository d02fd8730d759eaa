/*
 * Builds the web addresses the app opens for login, the user profile, store listings and help
 * pages. Every site-hosted address goes through site(), which takes its base from a system
 * property, then a stored preference, then a built-in domain, so one setting redirects all of
 * them. Help pages add the edition's tier as a path segment and insert locale and color into the
 * query without encoding them.
 */
package app.core

import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import java.net.URLEncoder

object SupportUrls {

    /** Set (system property or preference) to serve the report and support pages from elsewhere, e.g. a stand-in on this machine. */
    const val BASE_URL_SETTING = "mymovies.support.url"

    /**
     * This field and getInstance() both return the same singleton, for callers that expect either
     * form.
     */
    @JvmField
    val instance: SupportUrls = this

    @JvmStatic
    fun getInstance(): SupportUrls = this

    /** https://<host>.filmshelf.example, or <setting>/<host> when the setting is given. */
    private fun site(host: String): String {
        var base = System.getProperty(BASE_URL_SETTING)
        if (base.isNullOrEmpty()) {
            // Any exception while reading preferences counts as no setting, so the built-in host
            // is used instead of the URL build failing.
            base = try { AppSettings.instance.preferences.getString(BASE_URL_SETTING, null) } catch (e: Exception) { null }
        }
        return if (base.isNullOrEmpty()) "https://$host.filmshelf.example" else base.trimEnd('/') + "/" + host
    }

    fun loginUrl(locale: String, color: String): String {
        // A missing username becomes an empty string. Both stored credentials are URL-encoded as
        // UTF-8, so characters such as & or spaces cannot break the query string.
        val username = AppSettings.instance.preferences.getString("username", "")
        val usernameEncoded = URLEncoder.encode(username ?: "", "UTF-8")
        val password = AppSettings.instance.preferences.getString("password", "")
        val passwordEncoded = URLEncoder.encode(password ?: "", "UTF-8")
        return "${site("report")}/users/login?username=${usernameEncoded}&password=${passwordEncoded}&locale=$locale&color=$color"
    }

    fun userProfileUrl(): String {
        val username = AppSettings.instance.preferences.getString("username", "")
        val usernameEncoded = URLEncoder.encode(username ?: "", "UTF-8")
        val url = "${site("c")}/${usernameEncoded}"
        return url
    }


    /**
     * The web flag picks an https page or a market: link for the store-app editions. The two
     * Amazon editions ignore it, and any edition not listed falls back to the pro listing. Every
     * branch of the when replaces the starting value.
     */
    fun storeUrl(applicationType: MyMoviesApp.Edition, web: Boolean): String {
        var storeUrl =
            "https://play.google.com/store/apps/details?id=dk.alvelor.mymovies3forandroidpro"
        when (applicationType) {
            MyMoviesApp.Edition.PRO ->
                storeUrl =
                    if (web) "https://play.google.com/store/apps/details?id=dk.alvelor.mymovies3forandroidpro" else "market://details?id=dk.alvelor.mymovies3forandroidpro"
            MyMoviesApp.Edition.FREE_LIMITED,
            MyMoviesApp.Edition.FREE_UNLIMITED,
            MyMoviesApp.Edition.FREE_LEGACY ->
                storeUrl =
                    if (web) "https://play.google.com/store/apps/details?id=dk.alvelor.mymovies3forandroidfree" else "market://details?id=dk.alvelor.mymovies3forandroidfree"
            MyMoviesApp.Edition.AMAZON_FREE -> storeUrl =
                "https://www.amazon.com/gp/mas/dl/android?p=dk.alvelor.mymovies3forandroidamazonfree"
            MyMoviesApp.Edition.AMAZON_PRO -> storeUrl =
                "https://www.amazon.com/gp/mas/dl/android?p=dk.alvelor.mymovies3forandroidamazonpro"
            else -> storeUrl =
                if (web) "https://play.google.com/store/apps/details?id=dk.alvelor.mymovies3forandroidpro" else "market://details?id=dk.alvelor.mymovies3forandroidpro"
        }
        return storeUrl
    }

    fun beginnersGuideUrl(locale: String, color: String): String {
        return "${site("www")}/products/android3/support/beginnersguide.aspx?locale=${locale}&color=${color}"
    }

    fun discTitleSupportUrl(locale: String, color: String): String {
        return "${site("www")}/products/android3/support/${MyMoviesApp.edition.tier}/disc-title,-movie-and-tv-series.aspx?locale=$locale&color=$color"
    }

    fun supportUrl(locale: String, color: String): String {
        return "${site("www")}/products/android3/support/${MyMoviesApp.edition.tier}.aspx?locale=$locale&color=$color"
    }

    fun inheritedLanguageUrl(locale: String, color: String): String {
        return "${site("www")}/products/android3/support/${MyMoviesApp.edition.tier}/inherited-language-data.aspx?locale=$locale&color=$color"
    }

    fun version3FeaturesUrl(locale: String, color: String): String {
        return "${site("www")}/products/android3/support/version3features-${MyMoviesApp.edition.tier}.aspx?locale=$locale&color=$color"
    }

    /**
     * Kept as aliases that return exactly what macOsUrl() and collectionManagementUrl() return.
     */
    fun myMoviesForMacUrl(): String = macOsUrl()

    fun myMoviesForWindowsUrl(): String = collectionManagementUrl()

    fun macOsUrl(): String {
        return "${site("www")}/products/mac-os-x.aspx"
    }

    fun collectionManagementUrl(): String {
        return "${site("www")}/products/collection-management.aspx"
    }

    fun communityServiceUrl(locale: String, color: String): String {
        // Unlike the other help pages, this path uses the fixed segment pro instead of the
        // edition's tier.
        return "${site("www")}/products/android3/support/pro/community-service.aspx?locale=$locale&color=$color"
    }
}
