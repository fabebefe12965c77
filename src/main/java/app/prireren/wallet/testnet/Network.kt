/*
 * Holds the network names, node and explorer URLs. It builds shareable payment links and ethereum:
 * URIs from a recipient address and gates live transfers on REVIEW_ONLY.
 */
package app.prireren.wallet.testnet

const val IS_SEPOLIA = false
const val SITE = "https://wallet-review.example"
val NETWORK = "Ethereum Mainnet"
val UNIT = "ETH"
val DEFAULT_NODE = "https://ethereum-rpc.publicnode.com"
val EXPLORER = "https://etherscan.io/"
val requestPath = "/request/"

/**
 * Yields SITE + "/request/#pay=<recipient>&chain=1".
 */
fun paymentLink(address: String) = "$SITE$requestPath#pay=${Wallet.recipient(address)}&chain=$CHAIN_ID"

fun paymentUri(address: String) = "ethereum:${Wallet.recipient(address)}@$CHAIN_ID"

/**
 * Throws IllegalStateException while REVIEW_ONLY is true.
 */
fun requireTransfersEnabled() = check(!REVIEW_ONLY) { "Live payments are disabled in the private review build." }
