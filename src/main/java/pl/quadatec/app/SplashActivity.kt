/*
 * Fades in the logo while shrinking it into place and grows a bar from left to right. After 2800
 * ms it opens the home screen if Prefs reports a login, otherwise the login screen. It then
 * finishes itself, so going back does not return to it.
 */
package pl.quadatec.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView

class SplashActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val logo = findViewById<ImageView>(R.id.logo)
        val bar = findViewById<View>(R.id.bar)

        // Animacje czysto kodem (zero trzeciej strony).
        logo.alpha = 0f
        logo.scaleX = 1.06f
        logo.scaleY = 1.06f
        logo.animate().alpha(1f).scaleX(1f).scaleY(1f)
            .setDuration(1400).setInterpolator(DecelerateInterpolator()).start()

        // With the pivot on the left edge, the bar grows from left to right.
        bar.pivotX = 0f
        bar.scaleX = 0f
        bar.animate().scaleX(1f).setStartDelay(300).setDuration(2300).start()

        // The delay covers the bar's 300 ms start delay plus its 2300 ms run, with 200 ms to
        // spare.
        logo.postDelayed({ goNext() }, 2800)
    }

    private fun goNext() {
        // Skips navigation if the activity is already closing, so the delayed callback does not
        // open a screen after the user has left.
        if (isFinishing) return
        val target = if (Prefs(this).isLoggedIn()) HomeActivity::class.java else LoginActivity::class.java
        startActivity(Intent(this, target))
        @Suppress("DEPRECATION")
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }
}
