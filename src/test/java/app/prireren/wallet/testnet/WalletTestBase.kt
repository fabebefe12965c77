/*
 * Gives every UI test a Robolectric WalletActivity, plus helpers that find views by text or
 * content description, tap, type and wait. Before each test the HTTPS servers start with a price
 * of 2000 USD and a zero balance for ADDRESS; after each test the activity is torn down and the
 * key store removed. A test calls phone() before start() when it needs a key store and a
 * fingerprint, or calls restored(), which does both and restores WORDS. tap and finger idle the
 * main looper so that posted work runs.
 */
package app.prireren.wallet.testnet

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Button
import android.widget.EditText
import java.math.BigDecimal
import java.math.BigInteger
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import stubs.FingerprintStandIn
import stubs.HttpsStandIns
import stubs.KeyStoreStandIn
import stubs.PriceStandIn

/** Drives WalletActivity through its own views, as a user taps through it. */
@RunWith(RobolectricTestRunner::class)
abstract class WalletTestBase {
    companion object {
        /**
         * WORDS is the standard BIP-39 test mnemonic, ADDRESS is the address the tests expect it
         * to open, and OTHER is a second checksummed address used as the recipient.
         */
        const val WORDS = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
        const val ADDRESS = "0x9858EfFD232B4033E47d90003D41EC34EcaEda94"
        const val OTHER = "0xde0B295669a9FD93d5F28D9Ec85E40f4cb697BAe"
    }

    lateinit var controller: ActivityController<WalletActivity>
    /**
     * Valid only after start(); reading it earlier throws, because controller is lateinit.
     */
    val activity: WalletActivity get() = controller.get()

    fun start(intent: Intent? = null) {
        // setup() runs create, start, resume and visible, so the first screen is drawn when this
        // returns.
        controller = Robolectric.buildActivity(WalletActivity::class.java, intent).setup()
    }

    /** The phone: a hardware key store and an enrolled strong biometric. */
    fun phone(enrolled: Boolean = true) {
        KeyStoreStandIn.install()
        FingerprintStandIn.enroll(RuntimeEnvironment.getApplication(), enrolled)
    }

    @Before fun network() {
        HttpsStandIns.start()
        PriceStandIn.price = BigDecimal("2000")
        HttpsStandIns.node.setBalance(ADDRESS, BigInteger.ZERO)
    }

    @After fun finish() {
        // Only start() sets controller, so a test that never starts the activity skips the
        // teardown.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        KeyStoreStandIn.remove()
    }

    fun tap(label: String) {
        // The whole button text must match, and the error lists the visible texts to show which
        // screen the test was on.
        val button = views().filterIsInstance<Button>().firstOrNull { it.text == label } ?: throw AssertionError("No button '$label' in ${texts()}")
        button.performClick()
        idle()
    }

    /** Waits for the activity's worker, idling the main looper that receives its results. */
    fun await(done: () -> Boolean) {
        // Each wait is bounded at 20 seconds, and a timeout reports what the screen shows.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out; screen shows ${texts()}" }
            Thread.sleep(10)
            // Idling after each sleep runs the results the worker posted to the main looper.
            idle()
        }
    }

    fun views(root: View = activity.window.decorView): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /**
     * Only shown views count, so screens that stay in the tree while hidden are ignored.
     */
    fun texts() = views().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    /** The message of the dialog on top, or null when none shows. */
    fun dialog(): String? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
        ?.let { shadowOf(it).message?.toString() }

    /**
     * Matching is by substring, so assertShows("0 ETH") also passes on "10 ETH".
     */
    fun assertShows(vararg wanted: String) = wanted.forEach { w ->
        assertTrue("'$w' not in ${texts()} (dialog: ${dialog()})", texts().any { it.contains(w) })
    }

    fun type(label: String, text: String) {
        input(label).setText(text)
    }

    /** The input field that WalletViews labelled [label]. */
    fun input(label: String) = views().filterIsInstance<EditText>().firstOrNull { it.contentDescription == label } ?: throw AssertionError("No field '$label' in ${texts()}")

    /**
     * input() finds fields by content description, so a label here is the field's accessibility
     * text, not its hint.
     */
    fun field(label: String) = input(label).text.toString()

    fun awaitShows(text: String) = await { texts().any { it.contains(text) } }

    /** Waits for the fingerprint prompt, then presents a finger. */
    fun finger() {
        await { ShadowBiometricPrompt.getCurrentPrompt() != null }
        FingerprintStandIn.presentFinger()
        idle()
    }

    /** The numbered words of the paper backup screen. */
    fun backupWords() = texts().mapNotNull { Regex("\\d\\d {4}(\\w+)").matchEntire(it)?.groupValues?.get(1) }

    /** Restores [words] on a new phone and waits for Home. */
    fun restored(words: String = WORDS) {
        phone()
        start()
        tap("Restore from paper")
        type("Recovery words", words)
        tap("Restore on this phone")
        // The restore asks for the fingerprint before the wallet opens.
        finger()
        awaitShows("Send")
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
