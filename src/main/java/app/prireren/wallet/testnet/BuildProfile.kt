/*
 * Compile-time constants for the build label, chain id and review-only switch.
 */
package app.prireren.wallet.testnet

const val BUILD_LABEL = "0.2.0 · Review edition"
const val CHAIN_ID = 1L
const val REVIEW_ONLY = true
