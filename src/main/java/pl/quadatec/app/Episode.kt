package pl.quadatec.app

/** A single series episode. */
data class Episode(val id: String, val season: Int, val num: Int, val title: String, val ext: String, val plot: String, val duration: String, val image: String? = null, val rating: String = "")
