package pl.quadatec.app

/** Porównywanie wersji. */
object Versions {
    /** >0 gdy a nowsze, <0 gdy starsze, 0 gdy równe. Porównuje numerycznie po segmentach. */
    fun compare(a: String, b: String): Int {
        val pa = a.trim().split('.').map { it.toIntOrNull() ?: 0 }
        val pb = b.trim().split('.').map { it.toIntOrNull() ?: 0 }
        val n = maxOf(pa.size, pb.size)
        for (i in 0 until n) {
            val d = (pa.getOrElse(i) { 0 }) - (pb.getOrElse(i) { 0 })
            if (d != 0) return d
        }
        return 0
    }
}
