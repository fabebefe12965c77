package app.prireren.wallet.testnet

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Button
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.FingerprintStandIn
import stubs.KeyStoreStandIn

/** Drives WalletActivity through its own views, as a user taps through it. */
@RunWith(RobolectricTestRunner::class)
abstract class WalletTestBase {
    lateinit var controller: ActivityController<WalletActivity>
    val activity: WalletActivity get() = controller.get()

    fun start(intent: Intent? = null) {
        controller = Robolectric.buildActivity(WalletActivity::class.java, intent).setup()
    }

    /** The phone: a hardware key store and an enrolled strong biometric. */
    fun phone(enrolled: Boolean = true) {
        KeyStoreStandIn.install()
        FingerprintStandIn.enroll(RuntimeEnvironment.getApplication(), enrolled)
    }

    @After fun finish() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        KeyStoreStandIn.remove()
    }

    fun tap(label: String) {
        val button = views().filterIsInstance<Button>().firstOrNull { it.text == label } ?: throw AssertionError("No button '$label' in ${texts()}")
        button.performClick()
        idle()
    }

    /** Waits for the activity's worker, idling the main looper that receives its results. */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out; screen shows ${texts()}" }
            Thread.sleep(10)
            idle()
        }
    }

    fun views(root: View = activity.window.decorView): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun texts() = views().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    /** The message of the dialog on top, or null when none shows. */
    fun dialog(): String? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
        ?.let { shadowOf(it).message?.toString() }

    fun assertShows(vararg wanted: String) = wanted.forEach { w ->
        assertTrue("'$w' not in ${texts()} (dialog: ${dialog()})", texts().any { it.contains(w) })
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
