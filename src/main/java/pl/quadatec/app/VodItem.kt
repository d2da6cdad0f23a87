package pl.quadatec.app

/** Pozycja VOD. */
data class VodItem(val id: String, val name: String, val poster: String?, val rating: String, val year: String, val ext: String, val plot: String = "", val genre: String = "")
