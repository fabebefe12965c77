/*
 * Walks through wallet creation, checking the paper backup, restore, unlock and every way of
 * locking, tapping WalletActivity's views and answering its fingerprint prompts with
 * FingerprintStandIn. created() sets up a phone with a key store and an enrolled fingerprint,
 * creates a wallet and returns the 12 words read off the backup screen; restored() in the base
 * class does the same from fixed words. Vault(activity) is read directly to check what was stored.
 */
package app.prireren.wallet.testnet

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowBiometricPrompt
import org.web3j.crypto.MnemonicUtils

/** Create, back up, restore, unlock and lock, through WalletActivity's own views. */
class WalletSetupTest : WalletTestBase() {
    private fun created(): List<String> {
        phone()
        start()
        tap("Create wallet")
        finger()
        assertShows("Write down your 12 words")
        return backupWords()
    }

    @Test fun createWallet() {
        val words = created()
        assertEquals(12, words.size)
        // validateMnemonic checks that each word is in the BIP-39 list and that the checksum
        // holds; the stored address must match one derived from the same words.
        assertTrue(MnemonicUtils.validateMnemonic(words.joinToString(" ")))
        assertEquals(Wallet.address(words.joinToString(" ")), Vault(activity).address)
    }

    @Test fun createWithoutStrongBiometricAsksForOne() {
        // Without an enrolled strong biometric, creation stops at a dialog and nothing is stored.
        phone(enrolled = false)
        start()
        tap("Create wallet")
        assertTrue(dialog()!!.startsWith("Add a strong biometric"))
        assertNull(Vault(activity).address)
    }

    @Test fun checkPaperBackup() {
        val words = created()
        tap("Check my backup")
        // Word fields are labelled "Word n" with n counting from 1; three are asked for, and the
        // test reads which ones.
        val fields = texts().mapNotNull { Regex("Word (\\d+)").matchEntire(it)?.groupValues?.get(1)?.toInt() }
        assertEquals(3, fields.size)
        fields.forEach { type("Word $it", "wrong") }
        tap("Verify backup")
        assertTrue(dialog()!!.startsWith("One or more words differ"))
        // Uppercased, padded answers are accepted, so the check ignores case and surrounding
        // spaces; words[it - 1] turns the 1-based number into a list index.
        fields.forEach { type("Word $it", " ${words[it - 1].uppercase()} ") }
        tap("Verify backup")
        awaitShows("Send")
        assertTrue(Vault(activity).backedUp)
        // Once the backup is verified, home no longer offers to verify it.
        assertFalse(texts().contains("Verify paper backup"))
    }

    @Test fun restoreFromPaper() {
        // Mixed case, a tab and repeated spaces still restore the standard words to ADDRESS.
        restored("  ABANDON abandon\tabandon abandon abandon abandon abandon abandon abandon abandon abandon About ")
        assertEquals(ADDRESS, Vault(activity).address)
    }

    @Test fun restoreRefusesMisspelledWordsAndAnotherWallet() {
        restored()
        tap("Lock")
        tap("Restore from paper")
        // abuot is not a BIP-39 word, so restore is refused with the spelling message.
        type("Recovery words", WORDS.replace("about", "abuot"))
        tap("Restore on this phone")
        awaitShows("Restore on this phone")
        assertEquals("Check the spelling and order of all 12 recovery words.", dialog())
        // These are valid words for a different wallet; restoring them over the existing one is
        // refused, and the stored address stays ADDRESS.
        type("Recovery words", "legal winner thank year wave sausage worth useful legal winner thank yellow")
        tap("Restore on this phone")
        await { dialog()?.startsWith("These words open a different") == true }
        assertShows("Restore on this phone")
        assertEquals(ADDRESS, Vault(activity).address)
    }

    @Test fun unlock() {
        restored()
        tap("Lock")
        assertShows("Your wallet", "Unlock wallet")
        tap("Unlock wallet")
        await { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // A cancelled prompt leaves the wallet locked.
        ShadowBiometricPrompt.cancelCurrentSession()
        idle()
        assertShows("Unlock wallet")
        tap("Unlock wallet")
        finger()
        assertShows("Send", "Receive")
    }

    @Test fun viewPaperBackupShowsTheSameWords() {
        val words = created()
        tap("Back to wallet")
        tap("Verify paper backup")
        finger()
        // Both routes to the paper backup ask for a finger and show the same words.
        assertEquals(words, backupWords())
        tap("Back to wallet")
        tap("Settings")
        tap("View paper backup")
        finger()
        assertEquals(words, backupWords())
    }

    @Test fun everyLockReturnsToLanding() {
        restored()
        // The four locks are the home button, the settings button, Back, and sending the activity
        // to the background and back. Each must hide Send and Settings and require a finger to
        // unlock.
        val locks = listOf<() -> Unit>(
            { tap("Lock") },
            { tap("Settings"); tap("Lock wallet") },
            { activity.onBackPressed(); idle() },
            { controller.pause().stop(); controller.start().resume(); idle() },
        )
        locks.forEach { lock ->
            lock()
            assertShows("Unlock wallet")
            assertFalse(texts().any { it == "Send" || it == "Settings" })
            tap("Unlock wallet")
            finger()
            assertShows("Send")
        }
    }
}
