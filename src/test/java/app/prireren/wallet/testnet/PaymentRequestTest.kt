/*
 * Tests how a recipient reaches the send form from outside: ethereum: URIs and Prireren web links
 * opened as VIEW intents, pasted links, and QR codes seen by the camera. A link opened while the
 * wallet is locked is held through the fingerprint unlock and then fills the recipient field.
 * Links for another chain or another site are refused with a dialog. Camera frames are built as
 * NV21 bytes, so the scanner's own decoding runs on them.
 */
package app.prireren.wallet.testnet

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.net.Uri
import android.os.Looper
import android.view.TextureView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Payment requests from links, pasted links and scanned QR codes. */
class PaymentRequestTest : WalletTestBase() {

    /**
     * Every category of an intent must appear in a filter for it to match, so a match here shows
     * the activity accepts links from a browser.
     */
    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)

    @Test fun openPaymentRequestWhileLocked() {
        listOf("ethereum:$OTHER@1", paymentLink(OTHER)).forEach {
            val handlers = RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(view(it), 0)
            // single() also proves that no other activity claims these links.
            assertEquals(WalletActivity::class.java.name, handlers.single().activityInfo.name)
        }
        restored()
        // Destroying the activity and starting a new one with the link acts as a cold start from
        // that link.
        controller.pause().stop().destroy()
        start(view("ethereum:$OTHER@1"))
        assertShows("Unlock wallet")
        tap("Unlock wallet")
        finger()
        assertShows("Send ETH")
        assertEquals(OTHER, field("Recipient address or payment link"))
        tap("Back to wallet")
        tap("Lock")
        // newIntent hands the link to the running, locked activity instead of starting a new one.
        controller.newIntent(view(paymentLink(OTHER)))
        tap("Unlock wallet")
        finger()
        assertEquals(OTHER, field("Recipient address or payment link"))
        tap("Back to wallet")
        tap("Lock")
        // A link for chain 5 is refused while the wallet is still locked, before any unlock.
        controller.newIntent(view("ethereum:$OTHER@5"))
        assertEquals("Use a receiving QR for Ethereum Mainnet.", dialog())
        controller.newIntent(view("https://elsewhere.example/request/#pay=$OTHER&chain=1"))
        assertEquals("Use a Prireren payment link for Ethereum Mainnet.", dialog())
    }

    @Test fun pastedPaymentLinkIsAccepted() {
        restored()
        tap("Send")
        type("Recipient address or payment link", paymentLink(OTHER))
        type("Amount", "0.1")
        tap("Review payment")
        awaitShows("Maximum network fee")
        assertShows(OTHER)
    }

    /** An NV21 preview frame whose luminance plane is a QR code of [text]. */
    private fun frame(text: String, width: Int, height: Int): ByteArray {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height)
        // NV21 is a full-size luminance plane followed by half as many chroma bytes, hence
        // width*height*3/2, which is 460800 bytes at 640×480. Dark modules get 0 and every other
        // byte, chroma included, gets -1, which is 255 read unsigned, white.
        return ByteArray(width * height * 3 / 2) { i -> if (i < width * height && matrix[i % width, i / width]) 0 else -1 }
    }

    @Test fun scanRecipientQr() {
        restored()
        tap("Send")
        tap("Scan recipient QR")
        // The first tap only asks for the camera permission.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        activity.onRequestPermissionsResult(21, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(dialog()!!.startsWith("Camera access is off."))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Robolectric reports no camera until one is described, so a back camera at 90 degrees is
        // added before the second tap.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        tap("Scan recipient QR")
        val scanner = ShadowDialog.getLatestDialog() as AlertDialog
        val preview = views(scanner.window!!.decorView).filterIsInstance<TextureView>().single()
        val listener = preview.surfaceTextureListener as RecipientCamera
        // The surface is reported by hand, and after this call the listener's camera field holds
        // an open camera.
        listener.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 480)
        // The camera is read by reflection so that frames can be fed at the preview size it chose.
        val camera = ReflectionHelpers.getField<Camera>(listener, "camera")
        val size = camera.parameters.previewSize
        val hint = { views(scanner.window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shadowOf(camera).invokePreviewCallback(frame("ethereum:$OTHER@5", size.width, size.height))
        // A code for the wrong chain shows as a hint inside the scanner rather than a dialog, and
        // a later frame is still read.
        await { "Use a receiving QR for Ethereum Mainnet." in hint() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shadowOf(camera).invokePreviewCallback(frame("ethereum:$OTHER@1", size.width, size.height))
        // A valid code fills the recipient field and shows a toast.
        await { field("Recipient address or payment link") == OTHER }
        assertEquals("Recipient filled in", ShadowToast.getTextOfLatestToast())
    }
}
