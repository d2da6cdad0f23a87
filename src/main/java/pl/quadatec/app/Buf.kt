package pl.quadatec.app

/** One buffer profile. */
data class Buf(val name: String, val min: Int, val max: Int, val start: Int, val rebuf: Int, val desc: String)
