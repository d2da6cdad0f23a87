package pl.quadatec.app

/**
 * Value "live", kept as a constant so every use shares one spelling.
 */
private const val RECENT_LIVE = "live"
