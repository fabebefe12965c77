/*
 * Holds a priced transfer whose fee and total are computed on each read. For example, gas 21000 at
 * gasPrice 10 wei gives fee 210000, and with value 1 the total is 210001.
 */
package app.prireren.wallet.testnet

import java.math.BigInteger

/** A priced plain transfer, as the node quoted it; the fee is the most the network can charge. */
data class Quote(val to: String, val value: BigInteger, val nonce: BigInteger, val gas: BigInteger, val gasPrice: BigInteger) {
    val fee: BigInteger get() = gas.multiply(gasPrice)
    val total: BigInteger get() = value.add(fee)
}

/** A signed transaction: its Keccak-256 hash and the raw bytes, both as 0x hex. */
data class SignedPayment(val hash: String, val raw: String)
