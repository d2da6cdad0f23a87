package pl.quadatec.app

object Config {
    /** Panel URL, resolved on each access. */
    val PANEL_URL: String
        get() = Sx.p()
}
