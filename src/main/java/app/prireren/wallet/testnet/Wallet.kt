/*
 * Turns a 12-word recovery phrase into one Ethereum key and uses it for addresses and signed ether
 * transfers, and also parses and formats the addresses and amounts a user types. create makes a
 * phrase and canonicalWords normalizes and validates a typed one. The private credentials step
 * derives the key at the fixed path, and both address and sign go through it. recipient reduces a
 * bare address, an ethereum: QR string or an https payment link to one checksummed address, while
 * wei, eth, practiceDollars and balanceText convert between base-unit integers and 18-decimal
 * text. The object keeps no state, so the words are passed in on every call.
 */
package app.prireren.wallet.testnet

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.net.URI
import java.security.SecureRandom
import java.util.Locale
import org.web3j.crypto.Bip32ECKeyPair
import org.web3j.crypto.Credentials
import org.web3j.crypto.Hash
import org.web3j.crypto.Keys
import org.web3j.crypto.MnemonicUtils
import org.web3j.crypto.RawTransaction
import org.web3j.crypto.TransactionEncoder
import org.web3j.utils.Numeric

/**
 * The same path as the index array below, written as text.
 */
const val ETH_PATH = "m/44'/60'/0'/0/0"
private val addressPattern = Regex("0x[0-9a-fA-F]{40}")
// BIP-44 derivation path m/44'/60'/0'/0/0 as hardened/plain indices.
private val path = intArrayOf(44 or Bip32ECKeyPair.HARDENED_BIT, 60 or Bip32ECKeyPair.HARDENED_BIT, 0 or Bip32ECKeyPair.HARDENED_BIT, 0, 0)

object Wallet {
    fun create(): String {
        // BIP-39 turns 16 bytes (128 bits) of entropy into 12 words, which matches the word count
        // canonicalWords requires.
        val entropy = ByteArray(16)
        SecureRandom().nextBytes(entropy)
        try {
            return MnemonicUtils.generateMnemonic(entropy)
        } finally {
            // The finally block wipes the entropy even if mnemonic generation throws.
            entropy.fill(0)
        }
    }

    fun canonicalWords(value: String): String {
        // Trimming first keeps split from producing an empty first token. For example, "
        // Abandon\t\tABOUT ..." becomes "abandon about ...".
        val normalized = value.trim().lowercase(Locale.ROOT).split(Regex("\\s+")).joinToString(" ")
        // The count is checked separately because BIP-39 validation also accepts longer phrases.
        require(normalized.split(" ").size == 12 && MnemonicUtils.validateMnemonic(normalized)) {
            "Check the spelling and order of all 12 recovery words."
        }
        return normalized
    }

    private fun credentials(words: String): Credentials {
        // The passphrase is empty, so the same words always yield the same seed and address.
        val seed = MnemonicUtils.generateSeed(words, "")
        try {
            return Credentials.create(
                Bip32ECKeyPair.deriveKeyPair(Bip32ECKeyPair.generateKeyPair(seed), path)
            )
        } finally {
            seed.fill(0)
        }
    }

    fun address(words: String): String = Keys.toChecksumAddress(credentials(words).address)

    fun recipient(input: String): String {
        var value = input.trim()
        if (value.startsWith("ethereum:")) {
            val match = Regex("ethereum:(0x[0-9a-fA-F]{40})@(\\d+)")
                .matchEntire(value)
            require(match != null && match.groupValues[2] == "$CHAIN_ID") {
                "Use a receiving QR for $NETWORK."
            }
            value = match.groupValues[1]
        } else if (value.startsWith("https://")) {
            val request = URI(value)
            val expected = URI(SITE)
            // The link must use the same raw authority as SITE and the expected path (with or
            // without a trailing slash), and it must have no query; parameters are read only from
            // the fragment.
            require(request.scheme == "https" &&
                request.rawAuthority == expected.rawAuthority &&
                (request.rawPath == requestPath || request.rawPath == requestPath.removeSuffix("/")) &&
                request.rawQuery == null) {
                "Use a Prireren payment link for $NETWORK."
            }
            // For example, "#pay=0xAb…&chain=N" becomes [["pay","0xAb…"],["chain","N"]]. A missing
            // fragment yields [[""]], which fails the size check.
            val parameters = (request.rawFragment ?: "").split("&").map { it.split("=", limit = 2) }
            require(parameters.size == 2 &&
                parameters.count { it.size == 2 && it[0] == "chain" && it[1] == "$CHAIN_ID" } == 1) {
                "This request must specify $NETWORK."
            }
            // If the non-chain parameter is not pay, value becomes "" and fails the address check
            // below.
            value = parameters.filter { it.size == 2 && it[0] == "pay" }.let {
                if (it.size == 1) it[0][1] else ""
            }
        }
        // drop(2) strips "0x", so the all-zero address is rejected.
        require(addressPattern.matches(value) && BigInteger(value.drop(2), 16).signum() != 0) {
            "Enter a valid, nonzero Ethereum address."
        }
        val checksum = Keys.toChecksumAddress(value.lowercase(Locale.ROOT))
        val body = value.drop(2)
        // All-lower or all-upper input carries no checksum and is accepted; mixed case must match
        // EIP-55 exactly. The checksummed form is returned in every case.
        require(body == body.lowercase(Locale.ROOT) || body == body.uppercase(Locale.ROOT) || value == checksum) {
            "The address checksum is incorrect. Scan or copy it again."
        }
        return checksum
    }

    fun wei(input: String): BigInteger {
        val value = input.trim()
        // This allows at most 18 integer digits with no leading zeros and an optional 1–18 digit
        // fraction; it allows no sign or exponent.
        require(Regex("(?:0|[1-9]\\d{0,17})(?:\\.\\d{1,18})?").matches(value)) {
            "Enter an amount in $UNIT with up to 18 decimal places."
        }
        // "1.5" becomes 1500000000000000000. The exact conversion cannot fail because the fraction
        // has at most 18 digits.
        val amount = BigDecimal(value).movePointRight(18).toBigIntegerExact()
        // "0" and "0.00" pass the pattern but stop here.
        require(amount.signum() > 0) { "Enter a positive amount." }
        return amount
    }

    // 10^19 wei gives "10", because toPlainString prints the stripped 1E+1 without an exponent.
    fun eth(value: BigInteger): String = BigDecimal(value, 18).stripTrailingZeros().toPlainString()

    // This uses a fixed rate of 2000 per unit, so 0.0015 becomes "$3.00".
    fun practiceDollars(value: BigInteger): String = "$" + BigDecimal(value, 18)
        .multiply(BigDecimal(2_000))
        .setScale(2, RoundingMode.HALF_UP)
        .toPlainString()

    fun balanceText(value: BigInteger): String {
        val actual = BigDecimal(value, 18)
        // Positive amounts this small would round to 0 at six places. Zero prints "0".
        if (value.signum() > 0 && actual < BigDecimal("0.000001")) return "< 0.000001"
        val displayed = actual.setScale(6, RoundingMode.HALF_UP).stripTrailingZeros()
        // compareTo ignores scale, so 1.5 prints "1.5", while 1.2345678 prints "≈ 1.234568".
        val marker = if (displayed.compareTo(actual) == 0) "" else "≈ "
        return marker + displayed.toPlainString()
    }

    fun sign(words: String, sender: String, q: Quote): SignedPayment {
        requireTransfersEnabled()
        require(
            q.to == recipient(q.to) && q.value.signum() > 0 && q.nonce.signum() >= 0 &&
                q.gas.signum() > 0 && q.gasPrice.signum() > 0
        )
        val credentials = credentials(words)
        // credentials.address is lowercase hex, so a checksummed sender matches only when case is
        // ignored.
        require(credentials.address.equals(sender, ignoreCase = true)) {
            "This backup belongs to a different wallet."
        }
        val transaction = RawTransaction.createEtherTransaction(
            q.nonce, q.gasPrice, q.gas, q.to, q.value
        )
        // Signed for CHAIN_ID.
        val encoded = TransactionEncoder.signMessage(
            transaction, CHAIN_ID, credentials
        )
        // Hash.sha3 is Keccak-256, so the first value is the transaction hash of the signed raw
        // bytes, and the second is those bytes as hex.
        return SignedPayment(Numeric.toHexString(Hash.sha3(encoded)), Numeric.toHexString(encoded))
    }
}
