/*
 * Starts the app as a launcher would, with the stand-ins in place of its servers: starts the
 * stand-ins (Stubs.start points wioska.panel, wioska.key and wioska.tmdb at them), asks the package
 * manager for the MAIN/LAUNCHER activity, starts it under Robolectric, lets SplashActivity's 2.8 s
 * pass and prints the screen it opened. Run it with
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Stubs.start()
        println("Panel: " + System.getProperty("wioska.panel") + "  IPTV: " + Stubs.iptvUrl + "  TMDb: " + Stubs.tmdbUrl)
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo
        launch.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        @Suppress("UNCHECKED_CAST")
        val first = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, launch).setup().get()
        println("Uruchomiono: " + info.name)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2800))
        println("Otwarty ekran: " + (shadowOf(first).nextStartedActivity?.component?.className ?: "(żaden)"))
    }
}
