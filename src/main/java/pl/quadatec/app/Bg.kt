package pl.quadatec.app

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * Tiny background-work helper.
 *
 * Two primitives only:
 *  - `run { work() }` — execute `work` off the main thread, deliver its Result on the main thread.
 *  - `ui { ... }`     — post a UI mutation to the main thread from wherever it fired.
 */
object Bg {
    private val pool = Executors.newFixedThreadPool(4)
    private val main = Handler(Looper.getMainLooper())

    /** Run [work] on a background thread; [done] is then invoked on the main thread with its Result. */
    fun <T> run(work: () -> T, done: (Result<T>) -> Unit) {
        pool.execute {
            val r = runCatching { work() }
            main.post { done(r) }
        }
    }

    /** Post [action] to the main thread. */
    fun ui(action: () -> Unit) = main.post(action)
}
