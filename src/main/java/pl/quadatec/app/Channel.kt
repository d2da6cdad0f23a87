package pl.quadatec.app

/** A single channel. */
data class Channel(val id: String, val num: String, val name: String, val logo: String?, val archive: Boolean = false, val archiveDays: Int = 0)
