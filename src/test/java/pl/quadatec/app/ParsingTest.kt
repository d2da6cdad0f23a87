/*
 * Unit checks for the parsers and small rules: M3U playlists and Xtream answers served by a
 * throwaway local server, adult names, programme progress, and favourites with the recent list.
 * serve starts a server that gives one status code to every path and builds the body from the
 * query string. Each test reads its answers back through the app's own M3u, Xtream, Parental,
 * Program, Favs and Recent calls.
 */
package pl.quadatec.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ParsingTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /** A local server answering [code] and answer(query) to every request; its base URL. */
    private fun serve(code: Int = 200, answer: (String) -> String): String {
        val s = stubs.server()
        // The body comes from the request's query string, which is empty when there is none.
        stubs.handle(s, "/") { stubs.send(it, code, answer(it.requestURI.query ?: "").toByteArray(), "text/plain") }
        s.start()
        return stubs.url(s)
    }

    @Test fun m3uNamesGroupsBareUrlsAndErrors() {
        val src = serve { """
            #EXTM3U
            #EXTINF:-1 tvg-name="TVP 1, HD" tvg-logo="http://x/1.png" group-title="Ogólne",TVP 1 HD
            http://h/1.ts
            #EXTINF:-1 tvg-logo="logo.png",Polsat, Nowy
            #EXTGRP:Rozrywka
            http://h/2.ts
            #EXTINF:-1 group-title="Sport",Eurosport
            #EXTGRP:Inna
            http://h/3.ts
            http://h/live/4.ts
        """.trimIndent() } + "/list.m3u"
        // Starts M3u from a cleared state, so the entries come from this server.
        M3u.clear()
        // Expected rules: group-title wins over a later #EXTGRP (Eurosport stays Sport), and
        // #EXTGRP applies when there is no group-title. The name is the text after the attributes'
        // comma, even with a comma inside. A relative logo becomes null. A bare URL is named by
        // its last path segment and grouped as Inne.
        assertEquals(listOf("TVP 1 HD|Ogólne|http://x/1.png", "Polsat, Nowy|Rozrywka|null", "Eurosport|Sport|null", "4.ts|Inne|null"),
            M3u.entries(src).map { "${it.name}|${it.group}|${it.logo}" })
        assertEquals(listOf("Ogólne", "Rozrywka", "Sport", "Inne"), M3u.categories(src).map { it.name })
        // A bare entry's channel id is its URL and its number is 1.
        assertEquals(listOf(Channel("http://h/live/4.ts", "1", "4.ts", null)), M3u.channels(src, "Inne"))
        // A 404 reaches the caller as an HttpError that carries the code.
        val e = runCatching { M3u.entries(serve(404) { "" } + "/x.m3u") }.exceptionOrNull()
        assertEquals(404, (e as HttpError).code)
    }

    @Test fun xtreamArchiveRatingYearDurationAndSeasons() {
        val answers = mapOf(
            "get_live_streams" to """[{"stream_id":1,"tv_archive":1,"tv_archive_duration":"3"},
                {"stream_id":2,"tv_archive":"0","tv_archive_duration":0},{"stream_id":3,"tv_archive":"0","tv_archive_duration":"2.5"},
                {"stream_id":4,"tv_archive":true}]""",
            "get_vod_streams" to """[{"stream_id":1,"rating":"7,25","year":"2021"},
                {"stream_id":2,"rating":"","rating_5based":3.5,"releaseDate":"2019-05-01"},
                {"stream_id":3,"rating":"null","rating_5based":"0","year":"N/A"}]""",
            "get_vod_info" to """{"info":{"duration_secs":5400}}""",
            "get_series_info" to """{"episodes":{"2":[{"id":"21","episode_num":"2"},{"id":"20","episode_num":1}],
                "1":[{"id":"10"},{"title":"bez id"}]}}""")
        // The answer is chosen by the action parameter, and unknown actions get {}.
        val base = serve { q -> answers[q.substringAfter("action=").substringBefore('&')] ?: "{}" }
        val api = Xtream(Prefs(ctx).apply { clear(); serverUrl = base; username = "u"; password = "p" })
        // Archive is expected when tv_archive is set (number, string or boolean) or when the days
        // are above 0. The days come from tv_archive_duration as a number or string, with "2.5"
        // giving 2 and a missing value 0.
        assertEquals(listOf(true to 3, false to 0, true to 2, true to 0), api.liveChannels("1").map { it.archive to it.archiveDays })
        // "7,25" with a comma reads as 7.3 at one decimal. An empty rating falls back to
        // rating_5based doubled (3.5 becomes 7.0). "null", "0" and "N/A" give blanks. The year is
        // taken from releaseDate when year is absent.
        assertEquals(listOf("7.3|2021", "7.0|2019", "|"), api.vodStreams("").map { "${it.rating}|${it.year}" })
        // 5400 s is 90 minutes, shown as 1 h 30 min.
        assertEquals("1 h 30 min", api.vodInfo("1")!!.duration)
        // Seasons are sorted by number and episodes by episode_num, whether it is a string or a
        // number; the episode without an id is dropped.
        assertEquals(listOf(1 to listOf("10"), 2 to listOf("20", "21")),
            api.seriesInfo("1")!!.seasons.map { (s, eps) -> s to eps.map { it.id } })
    }

    @Test fun adultNames() {
        for (n in listOf("Dla dorosłych", "XXX Hot", "Kanał 18+", "+18 Kino", "Erotyka", "Sexy Hits"))
            // The name is the assertion message, so a failure names the case.
            assertTrue(n, Parental.isAdult(n))
        // A match inside a word (Essex), 18 without a plus, empty and null all give false.
        for (n in listOf("Sport Jeden", "Essex TV", "TV 18", "Polsat 1080p", "", null))
            assertFalse("$n", Parental.isAdult(n))
    }

    @Test fun programProgressIsClamped() {
        val p = Program("t", "", 1000, 2000)
        // Progress is the percentage of the span: at 1250, 250 of 1000 has passed, giving 25.
        // Before the start it is 0, and after the end it is 100.
        assertEquals(listOf(0, 25, 100), listOf(500L, 1250L, 3000L).map { p.progress(it) })
        // A zero-length programme gives 0.
        assertEquals(0, Program("t", "", 2000, 2000).progress(2000))
    }

    @Test fun favouritesKeepOrderRecentIsNewestFirstAndCapped() {
        Favs.resetCache()
        fun o(id: Int) = JSONObject().put("id", "$id")
        // toggle returns true when it adds.
        assertTrue(Favs.toggle(ctx, "live", "1", o(1)) && Favs.toggle(ctx, "live", "2", o(2)))
        assertTrue(Favs.has(ctx, "live", "2"))
        assertEquals(listOf("1", "2"), Favs.list(ctx, "live").map { it.getString("id") })
        assertFalse(Favs.toggle(ctx, "live", "1", o(1)))
        assertEquals(listOf("2"), Favs.list(ctx, "live").map { it.getString("id") })
        assertFalse(Favs.has(ctx, "live", "1"))
        // After 45 adds, adding 30 again moves it to the front. The list keeps 40 entries, so 1 to
        // 5 drop out.
        for (i in 1..45) Recent.add(ctx, "live", o(i))
        Recent.add(ctx, "live", o(30))
        val ids = Recent.list(ctx, "live").map { it.getString("id").toInt() }
        assertEquals(listOf(30) + (45 downTo 6).filter { it != 30 }, ids)
        // Each kind keeps its own list.
        assertTrue(Recent.list(ctx, "vod").isEmpty())
    }
}
