/*
 * Drives a single-activity wallet whose screens are all rebuilt in place: a landing screen,
 * restore and biometric enrollment, then home, receive, send with quote and review, an activity
 * ledger, and settings. Node calls, price fetches and vault work run one at a time on a shared
 * worker thread through work(). Biometric unlocks run through auth(), which binds a keystore
 * Cipher to a strong-biometric prompt. Both helpers capture the version counter, and every call to
 * screen() or lock() increments it, so results that arrive after a navigation or lock are dropped.
 * Unlocking sets unlocked and starts a five-minute idle timer, and onStop or the timer calls
 * lock(). Payment links from VIEW intents are held in requestedAddress until the wallet is
 * entered.
 */
package app.prireren.wallet.testnet

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import java.io.IOException
import java.math.BigDecimal
import java.math.BigInteger
import java.security.SecureRandom
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import javax.crypto.Cipher

/**
 * Each screen method starts with screen(name), which clears ui.body and records the name in page.
 * The back key, incoming links and camera permission results branch on that string.
 */
@Suppress("DEPRECATION")
class WalletActivity : Activity() {
    /**
     * Assigned in onCreate before the first screen is drawn, and read by every screen method after
     * that.
     */
    private lateinit var ui: WalletViews
    private lateinit var vault: Vault
    private lateinit var ledger: Ledger
    /**
     * Main-thread handler shared by the idle lock, the balance loops, the receive loop and the
     * activity poll. lock() removes only idleLock, and screen() removes only poll; the other loops
     * stop themselves by checking version.
     */
    private val timer = Handler(Looper.getMainLooper())
    /**
     * Set to true only inside a successful biometric callback, on unlock or enrollment, and
     * cleared by lock().
     */
    private var unlocked = false
    /**
     * Screen name such as "landing", "send", "submit" or "activity", compared as a plain string
     * elsewhere.
     */
    private var page = ""

    // A counter instead of a boolean prevents an obsolete authentication
    // callback from unlocking or signing under a newer screen.
    @Volatile private var version = 0
    /**
     * Signal of the biometric prompt that is showing. A non-null value makes openWords ignore taps
     * and makes the back key cancel the prompt instead of navigating.
     */
    private var prompt: CancellationSignal? = null
    /**
     * Keystore entry created for enrollment but not yet saved. Both screen() and lock() pass its
     * alias to vault.discard, so leaving the setup flow early does not keep the alias around.
     */
    private var enrollment: Vault.Enrollment? = null
    private var camera: RecipientCamera? = null
    private var dialog: AlertDialog? = null
    /**
     * Recipient field of the current send screen. screen() resets it to null, so a late camera
     * result cannot write into another screen.
     */
    private var recipientInput: EditText? = null

    /**
     * Recipient from a payment link that arrived while the wallet was locked. enterWallet consumes
     * it once after unlock, and lock() drops it.
     */
    private var requestedAddress: String? = null

    /**
     * Last fetched USD price, stamped with priceAt in elapsedRealtime milliseconds, which keeps
     * counting during deep sleep and ignores wall-clock changes.
     */
    private var price: BigDecimal? = null
    private var priceAt = 0L

    /**
     * Read from preferences on every access, so toggling it in settings takes effect on the next
     * read. It defaults to true.
     */
    private val showUsd: Boolean
        get() = getSharedPreferences("display", MODE_PRIVATE).getBoolean("usd", true)

    /**
     * Cache check: a price stored at elapsedRealtime 1,000,000 counts as fresh until 1,299,999 (5
     * × 60,000 ms later), and afterwards null is returned. The result is also null whenever USD
     * display is off.
     */
    private fun recentPrice(): BigDecimal? = price?.takeIf {
        showUsd && SystemClock.elapsedRealtime() - priceAt < 5 * 60_000L
    }

    /**
     * Answers with null when USD is off, with the cached price when it is fresh, and otherwise
     * fetches on the worker. The fetch passes its own failure handler, so a failed fetch gives
     * done(null) without any dialog. If the screen changes before the fetch returns, work drops
     * the result and done is never called.
     */
    private fun syncPrice(done: (BigDecimal?) -> Unit) {
        if (!showUsd) { done(null); return }
        recentPrice()?.let { done(it); return }
        work({ UsdPrice.fetch() }, {
            price = it
            priceAt = SystemClock.elapsedRealtime()
            done(it)
        }, { done(null) })
    }

    /**
     * Rebuilt from preferences on each read, so a node saved in settings is used by the next
     * request. A missing stored value falls back to DEFAULT_NODE.
     */
    private val node: EthereumNode
        get() = getSharedPreferences("network", MODE_PRIVATE)
            .getString("node", DEFAULT_NODE)
            .let { EthereumNode(it ?: DEFAULT_NODE) }

    /**
     * checkNotNull throws IllegalStateException when the vault holds no address.
     */
    private val account: String
        get() = checkNotNull(vault.address)

    /**
     * Posted by resetIdleTimer. It rechecks unlocked because the wallet may already have been
     * locked by other means when it fires.
     */
    private val idleLock = Runnable {
        if (unlocked) lock()
    }

    /**
     * Removing any earlier post first keeps at most one idle lock pending. The delay of 300,000 ms
     * equals five minutes after the last interaction.
     */
    private fun resetIdleTimer() {
        timer.removeCallbacks(idleLock)
        if (unlocked) timer.postDelayed(idleLock, 300_000L)
    }

    /**
     * Called for every touch, key or trackball event, so any interaction pushes the idle lock back
     * by a full five minutes.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        resetIdleTimer()
    }

    /**
     * FLAG_SECURE keeps screenshots and the recent-apps preview from showing wallet content. ui,
     * vault and ledger must exist before landing(), which reads vault.address. acceptRequest runs
     * after landing so that a stored link is not wiped by the first screen().
     */
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        ui = WalletViews(this)
        vault = Vault(this)
        ledger = Ledger(this)
        landing()
        acceptRequest(intent)
    }

    /**
     * setIntent keeps getIntent in step with the newest link before it is handled.
     */
    override fun onNewIntent(next: Intent) {
        super.onNewIntent(next)
        setIntent(next)
        acceptRequest(next)
    }

    /**
     * Only ACTION_VIEW intents carrying data are handled. The link is parsed by Wallet.recipient
     * and then refused during a payment submission, opened in send straight away when unlocked, or
     * stored for after unlock. A parse error shows the describe() text.
     */
    private fun acceptRequest(next: Intent?) {
        if (next?.action != Intent.ACTION_VIEW) return
        val uri = next.dataString ?: return
        // Consume the request even when it is rejected, so it is not handled again.
        setIntent(Intent(this, WalletActivity::class.java))
        // Cleared before parsing, so a rejected link also replaces any older request that was
        // still waiting.
        requestedAddress = null
        try {
            val address = Wallet.recipient(uri)
            if (page == "submit" || page == "retry") {
                notice("Finish the current payment before opening another request.")
            } else if (unlocked) {
                send(address)
            } else {
                requestedAddress = address
            }
        } catch (e: Exception) {
            notice(describe(e))
        }
    }

    /**
     * The request is read and cleared before navigating, so each link opens the send screen at
     * most once.
     */
    private fun enterWallet() {
        val address = requestedAddress
        requestedAddress = null
        if (address == null) home() else send(address)
    }

    /**
     * Every time the activity leaves the foreground, for example when the screen turns off or
     * another app opens, the wallet is locked and returns to landing.
     */
    override fun onStop() {
        super.onStop()
        lock()
    }

    /**
     * version is incremented before prompt.cancel(), so the error callback that the cancel
     * produces fails its version check and runs no abort handler. All pending work results are
     * likewise dropped. landing() then calls screen() and increments version once more.
     */
    private fun lock() {
        unlocked = false
        requestedAddress = null
        timer.removeCallbacks(idleLock)
        version++
        prompt?.cancel()
        prompt = null
        enrollment?.let { vault.discard(it.alias) }
        enrollment = null
        camera?.close()
        camera = null
        dialog?.dismiss()
        dialog = null
        landing()
    }

    /**
     * Every navigation passes through here. Cancelling the prompt and discarding an unsaved
     * enrollment keeps flows from outliving their screen. Incrementing version makes every
     * outstanding work and auth callback a no-op. The refresh loops are not removed here; they see
     * the new version on their next tick and stop.
     */
    private fun screen(name: String) {
        prompt?.cancel()
        prompt = null
        enrollment?.let { vault.discard(it.alias) }
        enrollment = null
        timer.removeCallbacks(poll)
        page = name
        version++
        recipientInput = null
        ui.clear()
    }

    /**
     * Re-renders the activity screen only if the wallet is still unlocked and that screen is still
     * showing when the post fires.
     */
    private val poll = Runnable { if (unlocked && page == "activity") activity() }

    /**
     * Skipped once the activity is finishing or destroyed, because a dialog cannot be attached
     * then. Any previous dialog is dismissed first, so only the newest one is tracked for lock()
     * to close.
     */
    internal fun notice(message: String) {
        if (isFinishing || isDestroyed) return
        dialog?.dismiss()
        dialog = AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Maps exceptions to user text. Invalidated biometric keys point to restore from paper, IO
     * failures point to the node setting, and anything else uses the exception message or a
     * generic line.
     */
    internal fun describe(exception: Exception): String = when (exception) {
        is KeyPermanentlyInvalidatedException ->
            "Your phone\u2019s biometric settings changed. Choose Restore from paper to unlock this wallet again."
        is IOException ->
            "The $NETWORK node could not be reached. Check your connection or change the node in Settings."
        else -> exception.localizedMessage ?: "The operation could not be completed."
    }

    /**
     * Runs job on the single worker thread and hands the result back on the UI thread. The result
     * is dropped, with neither done nor failed called, if version changed since the call or the
     * activity is closing. A thrown Error rather than an Exception gets a fixed message. By
     * default, failures appear in a dialog through notice().
     */
    private fun <T : Any> work(job: () -> T, done: (T) -> Unit, failed: (String) -> Unit = { notice(it) }) {
        val expected = version
        worker.execute {
            val result = runCatching(job)
            runOnUiThread {
                if (expected != version || isDestroyed || isFinishing) return@runOnUiThread
                result
                    .onSuccess(done)
                    .onFailure { failed(if (it is Exception) describe(it) else "This operation is unavailable on this phone.") }
            }
        }
    }

    /**
     * Wraps the cipher in a CryptoObject, so the keystore releases it only after a strong
     * biometric match. Success, error and the Cancel button all check both the captured version
     * and that prompt is still this signal. So only the current prompt's first outcome acts, and
     * it clears prompt. If allowed throws, aborted runs and the error is shown.
     */
    private fun auth(
        title: String,
        cipher: Cipher,
        aborted: () -> Unit = {},
        allowed: (Cipher) -> Unit,
    ) {
        val expected = version
        val signal = CancellationSignal().also { prompt = it }
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                if (expected != version || prompt !== signal) return
                prompt = null
                try {
                    allowed(checkNotNull(result.cryptoObject?.cipher))
                } catch (e: Exception) {
                    aborted()
                    notice(describe(e))
                }
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                if (expected != version || prompt !== signal) return
                prompt = null
                aborted()
                // Cancellations by the system or the user close silently. Other errors, such as
                // lockout, show the platform's message.
                if (errorCode != BiometricPrompt.BIOMETRIC_ERROR_CANCELED &&
                    errorCode != BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                ) {
                    notice(errString.toString())
                }
            }
        }
        // If building or starting the prompt throws, the same cleanup as an error callback runs:
        // prompt is cleared, aborted runs, and the message is shown.
        try {
            BiometricPrompt.Builder(this)
                .setTitle(title)
                .setAllowedAuthenticators(STRONG)
                .setNegativeButton("Cancel", mainExecutor) { _, _ ->
                    if (expected == version && prompt === signal) {
                        prompt = null
                        aborted()
                    }
                }
                .build()
                .authenticate(BiometricPrompt.CryptoObject(cipher), signal, mainExecutor, callback)
        } catch (e: Exception) {
            prompt = null
            aborted()
            notice(describe(e))
        }
    }

    /**
     * Reveals the recovery words behind a biometric check and ignores taps while another prompt is
     * open. vault.decryptor() can throw before any prompt appears, for instance with
     * KeyPermanentlyInvalidatedException, which describe turns into the restore hint. The unlocked
     * cipher is given to vault.words, and the result goes to consume.
     */
    private fun openWords(title: String, consume: (String) -> Unit) {
        if (prompt != null) return
        try {
            val decryptor = vault.decryptor()
            auth(title, decryptor) {
                consume(vault.words(it))
            }
        } catch (e: Exception) {
            notice(describe(e))
        }
    }

    private fun landing() {
        screen("landing")
        // A stored address means a wallet already exists on this phone, which switches the screen
        // between unlock and create.
        val created = vault.address != null
        ui.body.addView(ImageView(this).apply {
            setImageResource(R.drawable.vault)
            scaleType = ImageView.ScaleType.CENTER_CROP
            contentDescription = null
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(140)))
        ui.heading(if (created) "Your wallet" else "Prireren Wallet")
        ui.paragraph(
            if (created) "Unlock this phone\u2019s $NETWORK wallet."
            else "Your wallet lives on this phone. Write down your 12 recovery words. If you lose both your phone and those words, Prireren cannot recover your wallet."
        )
        if (created) ui.button("Unlock wallet", primary = true) {
            // Unlocking marks the wallet unlocked, starts the idle timer, and then opens either
            // home or a pending payment link.
            openWords("Unlock Prireren Wallet") { unlocked = true; resetIdleTimer(); enterWallet() }
        } else ui.button("Create wallet", primary = true) { enroll(null) }
        ui.button("Restore from paper") { restore() }
        ui.paragraph("Review build \u00b7 Use a new, unfunded wallet. Live transfers are disabled.")
    }

    private fun restore() {
        screen("restore")
        ui.heading("Restore from paper")
        ui.paragraph("Use only 12 disposable recovery words for this review. Keep funded wallets separate.")
        val input = ui.input("Recovery words", secret = true)
        ui.button("Restore on this phone", primary = true) {
            val words = input.text.toString()
            // The field is cleared right after reading, so the words do not remain in the view
            // while enrollment runs.
            input.text.clear()
            enroll(words)
        }
        ui.button("Back") { landing() }
    }

    /**
     * A null input creates a new wallet, and any text restores from those words. Strong biometrics
     * are checked first. With none enrolled, a dialog offers the enrollment settings; any other
     * status shows a notice. Words and address are then derived on the worker, and the UI thread
     * creates a new keystore encryption and saves the wallet only after biometric confirmation.
     */
    private fun enroll(input: String?) {
        val biometrics = getSystemService(BiometricManager::class.java)
        when (biometrics.canAuthenticate(STRONG)) {
            BiometricManager.BIOMETRIC_SUCCESS -> Unit
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                dialog = AlertDialog.Builder(this)
                    .setMessage("Add a strong biometric, such as a fingerprint, in Android Settings. Then return to Prireren.")
                    .setPositiveButton("Open settings") { _, _ ->
                        val settings = Intent(Settings.ACTION_BIOMETRIC_ENROLL)
                            .putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, STRONG)
                        try {
                            startActivity(settings)
                        } catch (e: ActivityNotFoundException) {
                            notice("Open Android Settings on your phone, find Security or Biometrics, and add a fingerprint. Then reopen Prireren.")
                        }
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
                return
            }
            else -> {
                notice("This app requires an available strong biometric and hardware-backed Android Keystore.")
                return
            }
        }
        screen("setup")
        ui.heading("Preparing wallet")
        ui.paragraph("Confirm with your phone to protect the wallet on this device.")
        // On cancel or failure, the user returns to the screen the flow started from, landing for
        // create and restore for restore.
        val back = { if (input == null) landing() else restore() }
        work({
            val words = input?.let { Wallet.canonicalWords(it) } ?: Wallet.create()
            val address = Wallet.address(words)
            // Restoring over an existing wallet must derive the same address. If the vault holds
            // address A and the words derive address B, the restore is refused before any key is
            // created.
            if (vault.address != null && vault.address != address) {
                throw IllegalArgumentException("These words open a different address. Use this wallet\u2019s original backup.")
            }
            words to address
        }, {
            val (words, address) = it
            try {
                val candidate = vault.newEncryption()
                // Recorded before the prompt, so navigating away or locking during the prompt
                // discards the new alias through screen() or lock().
                enrollment = candidate
                auth("Protect this wallet", candidate.cipher, back) {
                    vault.save(candidate.alias, it, words, address, input != null)
                    // Cleared only after save, so the next screen() does not discard the alias
                    // that now protects the wallet.
                    enrollment = null
                    unlocked = true
                    resetIdleTimer()
                    // A newly created wallet goes straight to its backup words. A restored one
                    // enters the wallet, where it honours any pending link.
                    if (input == null) backup(words) else enterWallet()
                }
            } catch (e: Exception) {
                back()
                notice(describe(e))
            }
        }, {
            back()
            notice(it)
        })
    }

    /**
     * Each word gets a two-digit position, so word 1 shows as "01" followed by four spaces and the
     * word.
     */
    internal fun backup(words: String) {
        screen("backup")
        ui.heading("Write down your 12 words")
        ui.paragraph("Write each word in order on paper. Anyone with these words can open this wallet.")
        val grid = ui.card()
        words.split(" ").forEachIndexed { index, word ->
            ui.add(ui.text("${(index + 1).toString().padStart(2, '0')}    $word", 18), grid, 4)
        }
        ui.button("Check my backup", primary = true) { checkBackup(words) }
        ui.button("Back to wallet") { enterWallet() }
    }

    private fun checkBackup(words: String) {
        screen("check")
        ui.heading("Check your paper")
        val expected = words.split(" ")
        // Three positions are chosen at random and shown in ascending order. For 12 words, indices
        // [7, 2, 10] become [2, 7, 10] and are labelled Word 3, Word 8 and Word 11.
        val positions = expected.indices.shuffled(SecureRandom()).take(3).sorted()
        val inputs = positions.map { ui.input("Word ${it + 1}", secret = true) }
        ui.button("Verify backup", primary = true) {
            val ok = positions.indices.all {
                // The i-th field is compared with the word at positions[i], ignoring surrounding
                // spaces and letter case. All three must match.
                inputs[it].text.toString().trim().equals(expected[positions[it]], ignoreCase = true)
            }
            if (!ok) notice("One or more words differ. Check the numbered positions on your paper.")
            else {
                // Once marked, home stops offering the "Verify paper backup" button, because it
                // checks vault.backedUp.
                vault.markBackedUp()
                enterWallet()
                toast("Paper backup verified")
            }
        }
        ui.button("See words again") { backup(words) }
    }

    private fun home() {
        screen("home")
        ui.heading("Your wallet")
        val card = ui.card()
        ui.paragraph("$NETWORK balance", card)
        val balance = ui.heading("Loading\u2026", card)
        val estimate = ui.paragraph("", card).apply { visibility = View.GONE }
        ui.button("Send", card, primary = true) { send() }
        ui.button("Receive", card) { receive() }
        // Seeing the words again needs a fresh biometric check even though the wallet is already
        // unlocked.
        if (!vault.backedUp) ui.button("Verify paper backup") { openWords("View recovery words", ::backup) }
        ui.links(
            "Activity" to { activity() },
            "Settings" to { settings() },
            "Lock" to { lock() },
        )
        ui.paragraph("Review build \u00b7 Keep this wallet unfunded.")
        val address = account
        // Starts the balance loop tied to this screen's version, so the loop ends as soon as the
        // user leaves home or locks.
        refresh(version, address, balance, estimate)
    }

    private fun showEstimate(view: TextView, text: String?) {
        view.text = text
        view.visibility = if (text == null) View.GONE else View.VISIBLE
    }

    /**
     * Repeats every 30 seconds after either success or failure, until version differs from the
     * captured one or the wallet locks. On success the text shows a rounded balance, tapping shows
     * the exact amount, and the USD line is filled through syncPrice. On failure the estimate line
     * shows the error message.
     */
    private fun refresh(expected: Int, address: String, view: TextView, estimate: TextView) {
        if (expected != version || !unlocked) return
        work({ node.balance(address) }, { value ->
            view.text = "${Wallet.balanceText(value)} $UNIT"
            view.contentDescription = "${Wallet.eth(value)} $UNIT"
            view.setOnClickListener {
                notice("Exact balance: ${Wallet.eth(value)} $UNIT")
            }
            syncPrice { usd ->
                val display = if (!showUsd) null
                else if (usd == null) "USD price unavailable"
                else "\u2248 ${UsdPrice.display(value, usd)}"
                showEstimate(estimate, display)
            }
            timer.postDelayed({ refresh(expected, address, view, estimate) }, 30_000)
        }, {
            view.text = "Unavailable"
            view.setOnClickListener(null)
            showEstimate(estimate, it)
            timer.postDelayed({ refresh(expected, address, view, estimate) }, 30_000)
        })
    }

    private fun receive() {
        screen("receive")
        ui.heading("Receive")
        ui.paragraph("Review address only. Keep this wallet unfunded.")
        val address = account
        val bitmap = receiveQr(address)
        ui.body.addView(ImageView(this).apply {
            setImageBitmap(bitmap)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "$NETWORK receiving QR code"
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(260)).apply { topMargin = ui.dp(18) })
        ui.address(address)
        // Baseline for arrival detection. It is local, so each visit to this screen starts fresh.
        var lastBalance: BigInteger? = null
        val balance = ui.paragraph("Checking balance\u2026")
        val arrival = ui.paragraph("").apply { visibility = View.GONE }
        val expected = version
        // Polls every 15 seconds after success and every 20 seconds after failure, until the
        // screen changes or the wallet locks. For example, a first reading of 1.0 followed by 1.5
        // reports an increase of 0.5. A drop only updates the balance line.
        fun refreshBalance() {
            if (expected != version || !unlocked) return
            work({ node.balance(address) }, { next ->
                balance.text = "Balance  ${Wallet.balanceText(next)} $UNIT"
                val previous = lastBalance
                // The first response is the baseline; report only balance
                // changes discovered by this screen.
                if (previous != null && next > previous) {
                    val delta = next.subtract(previous)
                    arrival.text = "Balance increased by ${Wallet.eth(delta)} $UNIT"
                    arrival.visibility = View.VISIBLE
                    arrival.announceForAccessibility(arrival.text)
                }
                lastBalance = next
                timer.postDelayed({ refreshBalance() }, 15_000)
            }, {
                balance.text = "Balance unavailable \u00b7 Retrying"
                timer.postDelayed({ refreshBalance() }, 20_000)
            })
        }
        refreshBalance()
        ui.button("Copy address", primary = true) {
            getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("$NETWORK address", address))
            toast("Address copied")
        }
        ui.button("Share payment link") {
            // Shares the text from paymentLink for this address through the system chooser.
            val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, paymentLink(address))
            startActivity(Intent.createChooser(share, "Share $NETWORK request"))
        }
        ui.button("Back to wallet") { home() }
    }

    /**
     * to and amount prefill the form when returning from a quote, a link or an edit. The USD
     * switch clears the amount, because the same digits would mean a different unit.
     */
    private fun send(to: String = "", amount: String = "") {
        screen("send")
        ui.heading("Send $UNIT")
        val recipient = ui.input("Recipient address or payment link").apply { setText(to) }
        recipientInput = recipient
        ui.button("Scan recipient QR") { scan() }
        val amountInput = ui.input("Amount", decimal = true).apply { hint = UNIT; setText(amount) }
        var entryInUsd = false
        if (showUsd) Switch(this).apply {
            text = "Enter amount in USD"; setTextColor(ui.ink); ui.add(this)
            setOnCheckedChangeListener { _, checked ->
                entryInUsd = checked
                amountInput.text.clear()
                amountInput.hint = if (checked) "USD" else UNIT
            }
        }
        ui.button("Review payment", primary = true) {
            try {
                // The recipient is parsed before anything else. An invalid address throws and is
                // shown by the catch below while the form stays intact.
                val destination = Wallet.recipient(recipient.text.toString())
                val entered = amountInput.text.toString()
                // The result is discarded. For an ETH amount, any exception from Wallet.wei is
                // caught below before the screen changes. USD amounts are converted later, on the
                // worker.
                if (!entryInUsd) Wallet.wei(entered)
                val sender = account
                // Moving to the quote screen increments version, and work captures the new value.
                // So pressing Back drops a quote that is still loading.
                screen("quote")
                ui.heading("Getting network fee")
                ui.button("Back") { send(destination, if (entryInUsd) "" else entered) }
                work({
                    checkClear(sender)
                    // USD entry always fetches a fresh price rather than the cache. A failed fetch
                    // becomes an IllegalStateException whose message reaches the failure handler.
                    val fetchedPrice = if (!entryInUsd) null else runCatching { UsdPrice.fetch() }.getOrElse {
                        error("USD price unavailable. Enter the amount in ETH or try again.")
                    }
                    val value = if (fetchedPrice == null) Wallet.wei(entered) else UsdPrice.toWei(entered, fetchedPrice)
                    node.quote(sender, destination, value) to fetchedPrice
                }, { (quote, fetchedPrice) ->
                    fetchedPrice?.let {
                        // The fetched price is stored in the cache, so review's syncPrice reuses
                        // it for the next five minutes instead of fetching again.
                        price = it
                        priceAt = SystemClock.elapsedRealtime()
                    }
                    review(quote)
                }, {
                    // A USD amount is not restored, because the form reopens in ETH mode with the
                    // switch off.
                    send(destination, if (entryInUsd) "" else entered) // Restore the entered payment after a failed attempt.
                    notice(it)
                })
            } catch (e: Exception) {
                notice(describe(e))
            }
        }
        ui.button("Back to wallet") { home() }
    }

    private fun scan() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request code 21 is matched in onRequestPermissionsResult, which retries the scan
            // only while the send screen is still showing.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 21)
            return
        }
        camera?.close()
        // Only one camera is kept open. The scanned text goes to recipientInput, which is null
        // once the send screen is gone.
        camera = RecipientCamera(this) {
            recipientInput?.setText(it)
            toast("Recipient filled in")
        }.apply { open() }
    }

    override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(code, permissions, results)
        if (code == 21 && page == "send") {
            if (results.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                scan()
            } else {
                notice("Camera access is off. Paste an address or enable the camera in Android Settings.")
            }
        }
    }

    /**
     * Runs on the worker before a quote. It throws while any ledger entry for this address is
     * still "Submission uncertain", so a second payment cannot be prepared until that entry's
     * status has been checked in Activity.
     */
    private fun checkClear(address: String) {
        val previous = ledger.entries(address)
        if (previous.isEmpty()) return
        if (previous.any { it.state == "Submission uncertain" }) {
            error("A previous payment still needs a status check. Open Activity before sending again.")
        }
    }

    /**
     * Shows the quoted amount, the maximum fee and the maximum total. When USD is on, approximate
     * dollar values are appended once syncPrice answers. Edit payment reopens send in ETH mode
     * with this quote's recipient and amount.
     */
    private fun review(quote: Quote) {
        screen("review")
        ui.heading("Review payment")
        val card = ui.card()
        ui.heading("${Wallet.eth(quote.value)} $UNIT", card)
        ui.paragraph("Recipient on $NETWORK", card)
        ui.address(quote.to, card)
        val fee = ui.paragraph("Maximum network fee    ${Wallet.eth(quote.fee)} $UNIT", card)
        val total = ui.paragraph("Maximum total    ${Wallet.eth(quote.total)} $UNIT", card)
        if (showUsd) {
            val estimate = ui.paragraph("Getting USD estimate\u2026", card)
            syncPrice { usd ->
                estimate.text = if (usd == null) "USD price unavailable" else "Payment \u2248 ${UsdPrice.display(quote.value, usd)}"
                if (usd != null) {
                    fee.append("  (\u2248 ${UsdPrice.display(quote.fee, usd)})")
                    total.append("  (\u2248 ${UsdPrice.display(quote.total, usd)})")
                }
            }
        }
        ui.paragraph("Payment preview complete. Live signing and submission are disabled in this review copy.")
        ui.button("Edit payment") { send(quote.to, Wallet.eth(quote.value)) }
    }

    private fun authorize(quote: Quote) = openWords("Authorize $NETWORK payment") { submit(quote, it) }

    private fun submit(approved: Quote, words: String) {
        val sender = account
        screen("submit")
        val expected = version
        ui.heading("Submitting payment")
        ui.paragraph("The signed payment will appear in Activity.")
        work({
            checkClear(sender)
            val client = node
            val quote = client.quote(sender, approved.to, approved.value)
            if (quote.nonce != approved.nonce || quote.fee > approved.fee) return@work Outcome(quote)
            // Stop if the wallet locked or the screen changed in the meantime.
            check(expected == version) { "The wallet locked before signing. Review the payment again." }
            val signed = Wallet.sign(words, sender, quote)
            check(expected == version) { "The wallet locked before signing finished. Review the payment again." }
            val entry = Entry(
                signed.hash, quote.to, quote.value, System.currentTimeMillis(),
                "Submission uncertain", signed.raw,
            )
            ledger.save(sender, entry)
            val broadcastResult = runCatching { client.broadcast(signed) }
            if (broadcastResult.isSuccess) {
                ledger.save(sender, entry.copy(state = "Pending", raw = ""))
            }
            Outcome(uncertain = broadcastResult.isFailure)
        }, {
            if (it.changed != null) {
                review(it.changed)
                notice("The fee or pending transaction count changed. Review the updated payment.")
            } else {
                activity()
                if (it.uncertain) notice("The node did not confirm submission. Check Activity before retrying.")
            }
        }, {
            review(approved)
            notice(it)
        })
    }

    /**
     * With refresh set, after drawing the ledger, up to 12 pending or uncertain entries are
     * checked on the worker. The screen is then redrawn with refresh false, so drawing does not
     * start another check at once, and poll is posted for 20 seconds later. poll calls activity()
     * with refresh true. screen() removes poll, so at most one poll is queued per draw.
     */
    private fun activity(refresh: Boolean = true) {
        screen("activity")
        ui.heading("Activity")
        val sender = account
        val entries = ledger.entries(sender)
        if (entries.isEmpty()) ui.paragraph("Outgoing payments made on this phone will appear here.")
        entries.forEach {
            val row = ui.card()
            ui.heading("${Wallet.eth(it.wei)} $UNIT", row)
            ui.paragraph("${it.state} \u00b7 ${DateFormat.getDateTimeInstance().format(Date(it.time))}", row)
            ui.address(it.to, row)
            ui.button("View transaction", row) { explorer("tx/${it.hash}") }
            // Retry appears only while the signed raw payment is still stored. Entries whose
            // status is known have raw cleared.
            if (it.state == "Submission uncertain" && it.raw.isNotEmpty()) {
                ui.button("Retry same signed payment", row) { retry(sender, it) }
            }
        }
        ui.button("Refresh") { activity() }
        ui.button("View address in explorer") { explorer("address/$sender") }
        ui.button("Back to wallet") { home() }
        val pending = entries.filter { it.state == "Pending" || it.state == "Submission uncertain" }
        if (refresh && pending.isNotEmpty()) work({
            val client = node
            // At most 12 entries are checked per refresh to bound the number
            // of node requests.
            pending.take(12).forEach { stored ->
                client.status(stored.hash)?.let { ledger.save(sender, stored.copy(state = it, raw = "")) }
            }
        }, {
            activity(refresh = false)
            timer.postDelayed(poll, 20_000)
        }, {
            ui.paragraph(it)
            timer.postDelayed(poll, 25_000)
        })
    }

    /**
     * If the node already knows the hash, only the status is recorded. Otherwise the same stored
     * raw payment is broadcast again, so the hash does not change and nothing is signed anew. On
     * failure, activity is redrawn without polling and the error is shown.
     */
    private fun retry(address: String, entry: Entry) {
        screen("retry")
        ui.heading("Checking signed payment")
        work({
            val client = node
            val state = client.status(entry.hash)
            if (state != null) {
                ledger.save(address, entry.copy(state = state, raw = ""))
            } else {
                client.broadcast(SignedPayment(entry.hash, entry.raw))
                ledger.save(address, entry.copy(state = "Pending", raw = ""))
            }
        }, { activity() }, { activity(refresh = false); notice(it) })
    }

    /**
     * The node address is verified on the worker before it is saved, so a failed check leaves the
     * old node in place and shows the default error dialog. Toggling USD clears the cached price,
     * so the next estimate fetches a new one.
     */
    private fun settings() {
        screen("settings")
        ui.heading("Settings")
        ui.paragraph("Prireren Wallet $BUILD_LABEL")
        ui.button("View paper backup") { openWords("View recovery words", ::backup) }
        val preferences = getSharedPreferences("network", MODE_PRIVATE)
        ui.paragraph("Recovery format \u00b7 12 English BIP-39 words, empty passphrase. Ethereum path $ETH_PATH")
        Switch(this).apply {
            text = "Show USD estimates"
            setTextColor(ui.ink)
            isChecked = showUsd
            ui.add(this)
            setOnCheckedChangeListener { _, checked ->
                getSharedPreferences("display", MODE_PRIVATE).edit().putBoolean("usd", checked).apply()
                price = null
            }
        }
        ui.paragraph("USD estimates use Coinbase. The price request contains only the ETH/USD pair.")
        val input = ui.input("$NETWORK node URL").apply {
            setText(preferences.getString("node", DEFAULT_NODE))
        }
        ui.paragraph("The node receives your IP address, public wallet address and signed payments. Your recovery words stay on this phone.")
        ui.button("Verify and save node") {
            val value = input.text.toString().trim()
            work({ EthereumNode(value).verify() }, {
                preferences.edit().putString("node", value).apply()
                toast("$NETWORK node saved")
            })
        }
        ui.button("Lock wallet") { lock() }
        ui.button("Back to wallet") { home() }
    }

    private fun explorer(path: String) {
        // The path is appended to EXPLORER, for example "tx/" plus a hash or "address/" plus the
        // account. runCatching turns a missing browser into a notice.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$EXPLORER$path"))) }
            .onFailure { notice("There is no browser available to open the explorer.") }
    }

    private fun toast(value: String) = Toast.makeText(this, value, Toast.LENGTH_SHORT).show()

    private data class Outcome(val changed: Quote? = null, val uncertain: Boolean = false)

    /**
     * The checks run in order. An open prompt is cancelled, and its error callback runs the abort
     * path silently. A locked wallet returns to landing, and leaves the app only from landing.
     * During submission or retry the key only shows a toast. From home the wallet locks, and from
     * anywhere else it returns home.
     */
    @Deprecated("System callback for the supported Android versions")
    override fun onBackPressed() {
        when {
            prompt != null -> prompt?.cancel()
            !unlocked -> if (page == "landing") super.onBackPressed() else landing()
            page == "submit" || page == "retry" -> toast("Payment status will appear in Activity.")
            page == "home" -> lock()
            else -> home()
        }
    }

    /**
     * worker lives in the companion object, so one thread serves all instances and jobs run one at
     * a time in submission order.
     */
    companion object {
        private const val STRONG = BiometricManager.Authenticators.BIOMETRIC_STRONG
        private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
