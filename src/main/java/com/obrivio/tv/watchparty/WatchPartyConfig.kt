package com.obrivio.tv.watchparty

/**
 * Settings of the Firebase Realtime Database (admin live state and commands, watch-party rooms,
 * VOD progress, share codes, search trends) and of its anonymous sign-in.
 *
 * Read from Java system properties, so a run sets them with `-Dhudson.wp.db_url=…
 * -Dhudson.wp.db_legacy_secret=… -Dhudson.wp.firebase_web_api_key=…`. An unset property reads
 * as blank: a blank [DB_URL] switches the realtime database off; a blank
 * [FIREBASE_WEB_API_KEY] makes the transport use [DB_LEGACY_SECRET] for every path.
 */
object WatchPartyConfig {
    val DB_URL: String get() = System.getProperty("hudson.wp.db_url", "").trim().trimEnd('/')
    val DB_LEGACY_SECRET: String get() = System.getProperty("hudson.wp.db_legacy_secret", "").trim()
    val FIREBASE_WEB_API_KEY: String get() = System.getProperty("hudson.wp.firebase_web_api_key", "").trim()
}
