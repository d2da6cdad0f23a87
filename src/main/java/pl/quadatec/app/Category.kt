package pl.quadatec.app

/** A single category of channels, movies or series. */
data class Category(val id: String, val name: String)
