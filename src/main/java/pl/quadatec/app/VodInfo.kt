package pl.quadatec.app

/** Metadane pozycji VOD. */
data class VodInfo(
    val plot: String, val genre: String, val year: String,
    val duration: String, val director: String, val cast: String,
    val rating: String, val ext: String, val poster: String?
)
