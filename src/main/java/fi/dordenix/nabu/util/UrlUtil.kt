package fi.dordenix.nabu.util

import android.net.Uri

object UrlUtil {
    /**
     * Returns url with the query parameter key set to value. An existing parameter of that name is
     * replaced and goes last; other parameters, their order and the fragment are kept. For example,
     * "https://a.example/p?x=1&_appcv=5#top" with _appcv=9 gives "https://a.example/p?x=1&_appcv=9#top".
     */
    fun withQuery(url: String, key: String, value: String): String {
        val uri = Uri.parse(url)
        val builder = uri.buildUpon().clearQuery()
        for (name in uri.queryParameterNames) {
            if (name == key) continue
            for (v in uri.getQueryParameters(name)) builder.appendQueryParameter(name, v)
        }
        return builder.appendQueryParameter(key, value).build().toString()
    }
}
