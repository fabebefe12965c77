/*
 * Shows a dialog with a live rear-camera preview and decodes QR codes from it. When the preview
 * texture becomes available, the camera is opened and configured. Each frame that passes the
 * throttle sends its luminance bytes to a single worker thread, which decodes the QR text and
 * passes it through Wallet.recipient. On success, close runs and gotAddress gets the result on the
 * UI thread. receiveQr renders the wallet's payment URI as a bitmap.
 */
package app.prireren.wallet.testnet

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.SystemClock
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.EncodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

class RecipientCamera(private val activity: Activity, private val gotAddress: (String) -> Unit) : TextureView.SurfaceTextureListener {
    private var camera: Camera? = null
    /**
     * Set once by close. The frame callback and the UI posts check it, so nothing fires gotAddress
     * or touches the hint afterwards.
     */
    private var closed = false
    /**
     * Elapsed-realtime milliseconds of the last frame handed to the worker.
     */
    private var lastScan = 0L
    private val preview = TextureView(activity)
    private val hint = TextView(activity)
    /**
     * True while a frame is being decoded. compareAndSet lets at most one decode be in flight.
     */
    private val decoding = AtomicBoolean(false)
    private val worker = Executors.newSingleThreadExecutor()
    private val dialog = AlertDialog.Builder(activity).setTitle("Scan recipient QR").setView(LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        // The preview takes 44% of screen height, e.g. 2400 px becomes 1056 px.
        addView(preview, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (activity.resources.displayMetrics.heightPixels * 0.44f).toInt()))
        hint.text = "Point the rear camera at the recipient’s $NETWORK QR code."
        hint.setPadding(28, 18, 28, 12)
        addView(hint)
    }).setNegativeButton("Cancel", null).create().apply { setOnDismissListener { close() } }

    init {
        preview.surfaceTextureListener = this
    }

    fun open() { dialog.show() }
    /**
     * Idempotent. dialog.dismiss below re-enters through the dismiss listener and returns early
     * here. shutdownNow also interrupts a decode still running.
     */
    fun close() {
        if (closed) return
        closed = true; releaseCamera(); worker.shutdownNow()
        if (dialog.isShowing) dialog.dismiss()
    }

    private fun releaseCamera() {
        // Each step is wrapped separately so a failure in one still lets release run.
        camera?.run { runCatching { setPreviewCallback(null) }; runCatching { stopPreview() }; runCatching { release() } }
        camera = null
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        try {
            val info = Camera.CameraInfo()
            // Picks the first back-facing camera, or id 0 if there is none. info is then reloaded,
            // because the search loop leaves it holding the last probed camera.
            val cameraId = (0 until Camera.getNumberOfCameras()).firstOrNull { index -> Camera.getCameraInfo(index, info); info.facing == Camera.CameraInfo.CAMERA_FACING_BACK } ?: 0
            Camera.getCameraInfo(cameraId, info)
            Camera.open(cameraId).also { opened ->
                camera = opened
                val p = opened.parameters
                // Chooses the size closest to 1280x720 by summed differences. For example,
                // 1280x960 scores 240 and 1920x1080 scores 1000.
                val size = p.supportedPreviewSizes.minByOrNull { abs(it.width - 1280) + abs(it.height - 720) } ?: error("No camera preview")
                p.setPreviewSize(size.width, size.height); p.previewFormat = ImageFormat.NV21
                p.supportedFocusModes?.takeIf { Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE in it }?.let { p.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE }
                opened.parameters = p
                val degrees = when (activity.windowManager.defaultDisplay.rotation) { Surface.ROTATION_90 -> 90; Surface.ROTATION_180 -> 180; Surface.ROTATION_270 -> 270; else -> 0 }
                // Rotates the preview to match the display. A back camera mounted at 90° on a
                // display rotated 90 gives (90 - 90 + 360) % 360 = 0. A front camera at 270 with
                // rotation 0 gives (360 - 270) % 360 = 90.
                opened.setDisplayOrientation(if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) (360 - (info.orientation + degrees) % 360) % 360 else (info.orientation - degrees + 360) % 360)
                opened.setPreviewTexture(surface)
                opened.setPreviewCallback { data, _ ->
                    val now = SystemClock.elapsedRealtime()
                    // A frame is taken only if more than 130 ms have passed since the last
                    // accepted one and no decode is running.
                    if (!closed && data != null && now - lastScan > 130 && decoding.compareAndSet(false, true)) {
                        lastScan = now
                        // Only the luminance plane of the NV21 frame is needed for decoding
                        val frame = data.copyOf(size.width * size.height)
                        worker.execute {
                            try {
                                val source = PlanarYUVLuminanceSource(frame, size.width, size.height, 0, 0, size.width, size.height, false)
                                // ReaderException, including the case where no code is found in
                                // the frame, is ignored silently. The next frame simply tries
                                // again.
                                val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
                                val address = Wallet.recipient(text)
                                // closed is checked again on the UI thread, since close may have
                                // run between decoding and this post.
                                activity.runOnUiThread { if (!closed) { close(); gotAddress(address) } }
                            } catch (_: ReaderException) {
                            } catch (e: Exception) {
                                // Other failures, such as a rejected address, show their message
                                // in the hint and scanning continues.
                                activity.runOnUiThread { if (!closed) hint.text = e.message ?: "Use a $NETWORK recipient QR." }
                            } finally { decoding.set(false) }
                        }
                    }
                }
                opened.startPreview()
            }
        } catch (e: Exception) {
            // Any setup failure releases whatever was opened and points the user to pasting the
            // address.
            releaseCamera()
            hint.text = "Camera unavailable. Close the scanner and paste the recipient address."
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit
    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean { releaseCamera(); return true }
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
}

/**
 * Renders a 540x540 QR of paymentUri with a 4-module quiet zone. Pixels are filled row-major, e.g.
 * index 541 maps to x 1, y 1.
 */
fun receiveQr(address: String): Bitmap {
    val size = 540
    val matrix = QRCodeWriter().encode(paymentUri(address), BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 4))
    val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}
