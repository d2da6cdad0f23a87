package pl.quadatec.app

/** Dane serialu w formacie panelu: pary (nr sezonu, odcinki) + obsada/reżyser. */
data class SeriesData(
    val seasons: List<Pair<Int, List<Episode>>>,
    val cast: String,
    val director: String,
)
