// Stand-in for the phone's fingerprint sensor: a Robolectric shadow of BiometricPrompt that hands back the CryptoObject.
package stubs

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.hardware.biometrics.BiometricPrompt.AuthenticationCallback
import android.hardware.biometrics.BiometricPrompt.AuthenticationResult
import android.hardware.biometrics.BiometricPrompt.CryptoObject
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Filter
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * Robolectric's own session still handles cancelling; this shadow remembers what the app asked to
 * unlock, so that a presented finger authorizes that CryptoObject, as the phone's sensor does.
 */
@Implements(BiometricPrompt::class)
class FingerprintStandIn : ShadowBiometricPrompt() {
    private class Request(val crypto: CryptoObject, val executor: Executor, val callback: AuthenticationCallback)

    @Filter(order = Filter.Order.AFTER)
    override fun authenticate(crypto: CryptoObject, cancel: CancellationSignal, executor: Executor, callback: AuthenticationCallback) {
        super.authenticate(crypto, cancel, executor, callback)
        request = Request(crypto, executor, callback)
    }

    companion object {
        @Volatile private var request: Request? = null

        /** A phone with a strong biometric (fingerprint) enrolled, or with none. */
        fun enroll(context: Context, enrolled: Boolean = true) {
            Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).apply {
                setCanAuthenticate(enrolled)
                // Robolectric answers canAuthenticate with any type other than a strong biometric as it is.
                setAuthenticatorType(if (enrolled) BiometricManager.Authenticators.BIOMETRIC_STRONG else BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
            }
        }

        /** The finger on the sensor: the open prompt succeeds with the CryptoObject it was given. */
        @JvmStatic fun presentFinger() {
            // A cancelled prompt has left Robolectric's session, so no finger can answer it.
            val current = request?.takeIf { getCurrentPrompt() != null } ?: error("No fingerprint prompt is open")
            forget()
            // Unlike a real sensor, no finger is checked: any call made while a prompt is open
            // succeeds, with the CryptoObject handed back as given.
            current.executor.execute {
                current.callback.onAuthenticationSucceeded(AuthenticationResult(current.crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
            }
        }

        @Resetter @JvmStatic fun forget() {
            request = null
            ShadowBiometricPrompt.reset()
        }
    }
}
