/*
 * Calls the wallet's parsing, formatting, pricing and node rules directly, without the activity,
 * checking each accepted form and each refusal message. The node cases run against a private
 * NodeStandIn server whose gas price, chain and balance the test sets, and whose asked list shows
 * which methods were called.
 */
package app.prireren.wallet.testnet

import java.math.BigDecimal
import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.NodeStandIn
import stubs.StandInServer

/** The rules the jobs rest on, one case a branch. */
class RulesTest : WalletTestBase() {

    /**
     * Only the message is compared, so any exception type passes.
     */
    private fun refused(message: String, block: () -> Unit) =
        assertEquals(message, assertThrows(Exception::class.java) { block() }.message)

    @Test fun recipient() {
        // Surrounding spaces are trimmed, and an all-lowercase address comes back checksummed.
        assertEquals(OTHER, Wallet.recipient(" ${OTHER.lowercase()} "))
        assertEquals(OTHER, Wallet.recipient("ethereum:$OTHER@1"))
        // In a Prireren link, pay and chain may come in either order in the fragment.
        assertEquals(OTHER, Wallet.recipient("$SITE/request/#chain=1&pay=$OTHER"))
        refused("Use a receiving QR for Ethereum Mainnet.") { Wallet.recipient("ethereum:$OTHER@5") }
        refused("Use a Prireren payment link for Ethereum Mainnet.") { Wallet.recipient("https://elsewhere.example/request/#pay=$OTHER&chain=1") }
        refused("This request must specify Ethereum Mainnet.") { Wallet.recipient("$SITE/request/#pay=$OTHER&chain=5") }
        // The zero address is refused even though it is well formed.
        refused("Enter a valid, nonzero Ethereum address.") { Wallet.recipient("0x" + "0".repeat(40)) }
        refused("The address checksum is incorrect. Scan or copy it again.") { Wallet.recipient(OTHER.replace("0xde", "0xDE")) }
    }

    @Test fun weiAndBalanceText() {
        assertEquals(BigInteger("1500000000000000000"), Wallet.wei("1.5"))
        // A leading zero before other digits is refused.
        refused("Enter an amount in ETH with up to 18 decimal places.") { Wallet.wei("01") }
        refused("Enter a positive amount.") { Wallet.wei("0.0") }
        assertEquals("0", Wallet.balanceText(BigInteger.ZERO))
        assertEquals("1.5", Wallet.balanceText(BigInteger("1500000000000000000")))
        // Below 10^12 wei, which is 0.000001 ETH, only a bound is shown; 999999999999 wei is just
        // under it.
        assertEquals("< 0.000001", Wallet.balanceText(BigInteger("999999999999")))
        // 1.5×10^12 wei is 0.0000015 ETH, which rounds to six places as ≈ 0.000002.
        assertEquals("\u2248 0.000002", Wallet.balanceText(BigInteger("1500000000000")))
    }

    @Test fun usdToWei() {
        // $10 at $2500 per ETH is 0.004 ETH, or 4×10^15 wei.
        assertEquals(BigInteger("4000000000000000"), UsdPrice.toWei("10", BigDecimal("2500")))
        refused("Enter a dollar amount with up to two decimal places.") { UsdPrice.toWei("1.234", BigDecimal("2500")) }
        refused("Enter a positive dollar amount.") { UsdPrice.toWei("0.00", BigDecimal("2500")) }
    }

    @Test fun quote() {
        val node = NodeStandIn(gasPrice = BigInteger.TEN)
        val server = StandInServer(node)
        try {
            val client = EthereumNode(server.url)
            node.setBalance(ADDRESS, BigInteger.TEN.pow(18))
            val covered = client.quote(ADDRESS, OTHER, BigInteger.ONE)
            // At gas price 10, 21000 gas gives a fee of 210000 wei, and a total of 210001 wei for
            // a 1-wei payment.
            assertEquals(BigInteger.valueOf(210_000), covered.fee)
            assertEquals(BigInteger.valueOf(210_001), covered.total)
            assertTrue("eth_estimateGas" in node.asked)
            node.asked.clear()
            // A transfer the balance cannot cover, to an account without code, gets 21000 unasked.
            assertEquals(BigInteger.valueOf(21_000), client.quote(ADDRESS, OTHER, BigInteger.TEN.pow(19)).gas)
            assertFalse("eth_estimateGas" in node.asked)
            node.gasPrice = BigInteger.ZERO
            // A zero gas price is refused as invalid.
            refused("The node returned an invalid fee.") { client.quote(ADDRESS, OTHER, BigInteger.ONE) }
            refused("Use an HTTPS node URL without embedded credentials.") { EthereumNode("http://localhost:${server.port}").verify() }
        } finally {
            server.stop()
        }
        val wrongChain = StandInServer(NodeStandIn(chainId = 5))
        try {
            // quote() itself checks the chain, so a node on the wrong chain fails there.
            refused("Wrong network. Choose Ethereum Mainnet.") { EthereumNode(wrongChain.url).quote(ADDRESS, OTHER, BigInteger.ONE) }
        } finally {
            wrongChain.stop()
        }
    }

    @Test fun signingAndBroadcastRefuse() {
        val quote = Quote(OTHER, BigInteger.ONE, BigInteger.ZERO, BigInteger.valueOf(21_000), BigInteger.TEN)
        // Both are refused with the same message, and broadcast is refused even for a made-up
        // payment sent to the default node.
        refused("Live payments are disabled in the private review build.") { Wallet.sign(WORDS, ADDRESS, quote) }
        refused("Live payments are disabled in the private review build.") { EthereumNode(DEFAULT_NODE).broadcast(SignedPayment("0x1", "0x2")) }
    }
}
