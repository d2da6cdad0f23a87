package pl.quadatec.app

import java.util.concurrent.ConcurrentHashMap

/** In-memory state shared between screens: the live list being played, the archive channel, the open series and cached guides. */
object Store {
    var channels: List<Channel> = emptyList()
    var index = 0
    /** Ids of the channels in [channels] that Live TV locks as adult (own name, stored flag or adult category). */
    var adultIds: Set<String> = emptySet()
    var archiveChannel: Channel? = null
    val series: VodItem? get() = openSeries
    private var openSeries: VodItem? = null
    private val epg = ConcurrentHashMap<String, List<Program>>()

    fun setSeries(item: VodItem) { openSeries = item }

    fun epgCached(id: String): List<Program>? = epg[id]

    fun putEpg(id: String, list: List<Program>) { epg[id] = list }

    /** Forgets the kept channels and guides. */
    fun clear() { channels = emptyList(); index = 0; adultIds = emptySet(); epg.clear() }
}
