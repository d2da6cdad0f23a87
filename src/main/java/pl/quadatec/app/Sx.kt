/*
 * Stands in for the released app's hidden panel address and link key: here both are read from
 * settings, the Java system properties wioska.panel and wioska.key (Base64 of 32 bytes), which
 * runs and tests point at the stand-in panel on this machine. There are no defaults.
 */
package pl.quadatec.app

import android.util.Base64

object Sx {
    fun p(): String = System.getProperty("wioska.panel").orEmpty()

    fun k(): ByteArray = Base64.decode(System.getProperty("wioska.key").orEmpty(), Base64.DEFAULT)
}
