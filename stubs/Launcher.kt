// Launcher that plays the phone: it starts WalletActivity in Robolectric from the manifest's launcher intent and prints the screen.
package stubs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.math.BigDecimal
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Run with `mvn -B -q test -Dtest=Launcher`; not part of the test suite. */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        KeyStoreStandIn.install()
        FingerprintStandIn.enroll(app)
        HttpsStandIns.start()
        PriceStandIn.price = BigDecimal("2000")
        val intent = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName)) { "The manifest has no launcher activity" }
        val screen = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(screen, intent).setup().get()
        println("=== ${intent.component!!.className}")
        texts(activity.window.decorView).forEach { println(it) }
    }

    /**
     * Only the text of visible TextViews is printed, so images, drawn content and other views
     * leave no trace, unlike the screen a phone shows.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
