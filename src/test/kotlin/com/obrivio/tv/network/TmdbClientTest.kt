/*
 * Starts a local NanoHTTPD server on a free port before each test, points TmdbClient at it through
 * the hudson.tmdb.base system property, and checks which search result the client picks and how it
 * maps it. The server keeps the last request's authorization header and query string, so a test
 * can assert on them after its call returns. It answers /3/search/movie with three fixed movies
 * and anything else with a 404 and "{}". setUp starts the server before setting the property,
 * because listeningPort is only known once it listens.
 */
package com.obrivio.tv.network

import fi.iki.elonen.NanoHTTPD
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class TmdbClientTest {
    /**
     * Volatile because serve runs on the server's request thread while the test reads these on its
     * own.
     */
    @Volatile private var lastAuth: String? = null
    @Volatile private var lastQuery: String? = null

    /**
     * Port 0 lets the system choose a free port, read back as listeningPort.
     */
    private val server = object : NanoHTTPD("127.0.0.1", 0) {
        override fun serve(session: IHTTPSession): Response {
            lastAuth = session.headers["authorization"]
            lastQuery = session.queryParameterString
            if (session.uri != "/3/search/movie") return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json", "{}")
            return newFixedLengthResponse(
                Response.Status.OK, "application/json",
                """{"page":1,"results":[
                  {"id":604,"title":"The Matrix Reloaded","release_date":"2003-05-15","popularity":90.0,"poster_path":"/r.jpg","backdrop_path":null,"vote_average":7.0},
                  {"id":603,"title":"The Matrix","release_date":"1999-03-30","popularity":80.0,"poster_path":"/m.jpg","backdrop_path":"/b.jpg","vote_average":8.2},
                  {"id":999,"title":"Matrix of Love","release_date":"1999-01-01","popularity":1.0,"poster_path":null,"vote_average":5.0}
                ]}"""
            )
        }
    }

    @Before
    fun setUp() {
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
        System.setProperty("hudson.tmdb.base", "http://127.0.0.1:${server.listeningPort}/3")
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("hudson.tmdb.base")
    }

    @Test
    fun bestMovieMatchIsTheExactTitleOfThatYear() {
        // 603 must win over 604 although 604 has the higher popularity (90.0 against 80.0): only
        // 603 has both the exact title and a 1999 release date, and 999 has the year but not the
        // title.
        val match = TmdbClient("eyJtoken").searchBestMovie("The Matrix", "1999")!!
        assertEquals("603", match.tmdbId)
        assertEquals("The Matrix", match.title)
        assertEquals("1999", match.year)
        assertEquals("https://image.tmdb.org/t/p/w780/m.jpg", match.posterUrl)
        assertEquals("https://image.tmdb.org/t/p/w1280/b.jpg", match.backdropUrl)
        assertEquals(8.2, match.voteAverage, 0.001)
        assertEquals("Bearer eyJtoken", lastAuth)
        assertEquals(true, lastQuery?.contains("year=1999"))
    }

    @Test
    fun apiKeyTokenGoesInTheQueryAndANullPathReadsBlank() {
        // With maxResults 2 the third movie drops out; 604 then 603 is both the response's order
        // and the order of falling popularity.
        val top = TmdbClient("plainkey").searchTopMovie("matrix", null, maxResults = 2)
        assertEquals(listOf("604", "603"), top.map { it.tmdbId })
        // 604 has backdrop_path null, which must come back as an empty string.
        assertEquals("", top[0].backdropUrl)
        assertEquals(true, lastQuery?.contains("api_key=plainkey"))
    }
}
