/*
 * Drives the home, receive, send, activity and settings screens through their views, with the node
 * and the price served locally by HttpsStandIns, which the base class starts before each test.
 * Each test restores the fixed wallet with restored(), then taps and types as a user would and
 * reads the visible texts. awaitShows and await poll while idling the main looper, because node
 * and price answers come back from a worker.
 */
package app.prireren.wallet.testnet

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.Switch
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.math.BigInteger
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.HttpsStandIns
import stubs.NodeStandIn
import stubs.PriceStandIn
import stubs.StandInServer

/** Balance, receive, send and review, activity and settings, against the node and price stand-ins. */
class HomeAndPaymentsTest : WalletTestBase() {

    @Test fun homeShowsBalanceAndUsdEstimate() {
        // 1.5×10^18 wei is 1.5 ETH, and at the base class's price of 2000 USD the estimate is
        // 3000.00.
        HttpsStandIns.node.setBalance(ADDRESS, BigInteger("1500000000000000000"))
        restored()
        awaitShows("\u2248 $3000.00")
        assertShows("1.5 ETH")
        // Tapping the rounded balance opens a dialog with the exact amount.
        views().first { it is android.widget.TextView && it.text == "1.5 ETH" }.performClick()
        assertEquals("Exact balance: 1.5 ETH", dialog())
    }

    @Test fun homeWithPriceOrNodeDown() {
        PriceStandIn.price = null
        restored()
        awaitShows("USD price unavailable")
        // The server is stopped at once, so the saved URL names a port where nothing listens.
        val down = StandInServer(NodeStandIn()).apply { stop() }
        activity.getSharedPreferences("network", 0).edit().putString("node", down.url).commit()
        // In this test, going to settings and back to home is what makes the newly saved node take
        // effect.
        tap("Settings")
        tap("Back to wallet")
        awaitShows("Unavailable")
    }

    @Test fun receive() {
        restored()
        tap("Receive")
        // The QR code is found by its content description and decoded with ZXing from the bitmap's
        // pixels, so the test checks what a scanner would read, not just that an image exists.
        val qr = (views().first { it is ImageView && it.contentDescription?.contains("QR") == true } as ImageView).drawable as BitmapDrawable
        val bitmap = qr.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        // The chain after the @ is 1, Ethereum Mainnet.
        assertEquals("ethereum:$ADDRESS@1", text)
        tap("Copy address")
        assertEquals(ADDRESS, activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        tap("Share payment link")
        // Share goes through a chooser, so the payment text sits in the chooser's EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(paymentLink(ADDRESS), share.getStringExtra(Intent.EXTRA_TEXT))
        awaitShows("Balance  0 ETH")
        HttpsStandIns.node.setBalance(ADDRESS, BigInteger("250000000000000000"))
        // Advancing the main looper's clock 15 seconds runs whatever the app scheduled in that
        // time. The test expects the balance to be read again within it and the rise of 2.5×10^17
        // wei reported as 0.25 ETH.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        awaitShows("Balance increased by 0.25 ETH")
    }

    private fun review(recipient: String, amount: String) {
        tap("Send")
        type("Recipient address or payment link", recipient)
        type("Amount", amount)
        tap("Review payment")
    }

    @Test fun sendAndReview() {
        restored()
        review(OTHER, "0.5")
        // The review screen appears only after the node has quoted, so the test waits for it.
        awaitShows("Payment \u2248")
        // The fee is 21000 gas at 1 gwei, which is 2.1×10^13 wei or 0.000021 ETH. At 2000 USD that
        // is 0.042, shown to the cent as $0.04, and the total of 0.500021 ETH is 1000.042, shown
        // as $1000.04.
        assertShows("0.5 ETH", OTHER, "Maximum network fee    0.000021 ETH  (\u2248 $0.04)", "Maximum total    0.500021 ETH  (\u2248 $1000.04)", "Payment \u2248 $1000.00", "Live signing and submission are disabled")
        tap("Edit payment")
        assertEquals(OTHER, field("Recipient address or payment link"))
        assertEquals("0.5", field("Amount"))
        tap("Back to wallet")
        tap("Send")
        type("Recipient address or payment link", OTHER)
        (views().first { it is Switch && it.text == "Enter amount in USD" } as Switch).isChecked = true
        // With the switch on, the amount is read as dollars: $10 at 2000 USD per ETH is 0.005 ETH.
        type("Amount", "10")
        tap("Review payment")
        awaitShows("Payment \u2248")
        assertShows("0.005 ETH", "Payment \u2248 $10.00")
    }

    @Test fun sendRefusesBadInputAndKeepsIt() {
        restored()
        // Lowercasing the address and then raising only "de" gives mixed case that fails the
        // EIP-55 checksum.
        review(OTHER.lowercase().replace("0xde", "0xDE"), "0.5")
        assertEquals("The address checksum is incorrect. Scan or copy it again.", dialog())
        // A refused input stays in its fields, so the user can correct it rather than retype it.
        assertEquals("0.5", field("Amount"))
        type("Recipient address or payment link", OTHER)
        // Two decimal points make the amount unparseable.
        type("Amount", "0.5.1")
        tap("Review payment")
        assertEquals("Enter an amount in ETH with up to 18 decimal places.", dialog())
        assertEquals("0.5.1", field("Amount"))
        type("Recipient address or payment link", ADDRESS)
        type("Amount", "0.5")
        tap("Review payment")
        // This refusal is awaited, while the checksum and amount refusals above were read right
        // after the tap.
        await { dialog() == "Use the recipient\u2019s address. This is your own wallet." }
        assertEquals(ADDRESS, field("Recipient address or payment link"))
        assertEquals("0.5", field("Amount"))
    }

    @Test fun activityAndExplorer() {
        restored()
        tap("Activity")
        assertShows("Outgoing payments made on this phone will appear here.")
        tap("View address in explorer")
        assertEquals("${EXPLORER}address/$ADDRESS", shadowOf(activity).nextStartedActivity.dataString)
        val ledger = Ledger(activity)
        // The third save replaces the first entry by hash, so two entries remain, sorted newest
        // first: 0xb at time 2000, then 0xa at 1000.
        ledger.save(ADDRESS, Entry("0xa", OTHER, BigInteger.ONE, 1_000, "Submission uncertain", "0x01"))
        ledger.save(ADDRESS, Entry("0xb", OTHER, BigInteger.TWO, 2_000, "Confirmed", ""))
        ledger.save(ADDRESS, Entry("0xa", OTHER, BigInteger.ONE, 1_000, "Confirmed", ""))
        assertEquals(listOf("0xb", "0xa"), ledger.entries(ADDRESS).map { it.hash })
        // 2 wei and 1 wei print in full with 18 decimal places.
        tap("Refresh")
        assertEquals(listOf("0.000000000000000002 ETH", "0.000000000000000001 ETH"), texts().filter { it.endsWith(" ETH") && it.startsWith("0.") })
        // The first View transaction button belongs to the newest entry, 0xb.
        tap("View transaction")
        assertEquals("${EXPLORER}tx/0xb", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test fun settingsVerifyNodeAndHideUsd() {
        restored()
        val saved = { activity.getSharedPreferences("network", 0).getString("node", null) }
        val good = StandInServer(NodeStandIn())
        val wrongChain = StandInServer(NodeStandIn(chainId = 5))
        try {
            tap("Settings")
            // A plain http URL is refused for its scheme, even though a server listens on that
            // port.
            type("Ethereum Mainnet node URL", "http://localhost:${good.port}")
            tap("Verify and save node")
            await { dialog() == "Use an HTTPS node URL without embedded credentials." }
            type("Ethereum Mainnet node URL", wrongChain.url)
            tap("Verify and save node")
            await { dialog() == "Wrong network. Choose Ethereum Mainnet." }
            // Neither refusal stored a node.
            assertEquals(null, saved())
            // The spaces around the URL are trimmed, since the saved value must equal good.url
            // exactly.
            type("Ethereum Mainnet node URL", " ${good.url} ")
            tap("Verify and save node")
            await { saved() == good.url }
            assertEquals("Ethereum Mainnet node saved", ShadowToast.getTextOfLatestToast())
        } finally {
            good.stop()
            wrongChain.stop()
        }
        // Clearing the saved node keeps home from querying the server stopped just above. Then,
        // with USD estimates switched off, no ≈ or USD text may appear on home, on the send form
        // or on the review.
        activity.getSharedPreferences("network", 0).edit().clear().commit()
        (views().first { it is Switch && it.text == "Show USD estimates" } as Switch).isChecked = false
        tap("Back to wallet")
        awaitShows("0 ETH")
        assertFalse(texts().any { it.contains("\u2248") || it.contains("USD") })
        tap("Send")
        assertFalse(texts().contains("Enter amount in USD"))
        type("Recipient address or payment link", OTHER)
        type("Amount", "0.5")
        tap("Review payment")
        awaitShows("Maximum network fee")
        assertFalse(texts().any { it.contains("\u2248") || it.contains("USD") })
    }
}
