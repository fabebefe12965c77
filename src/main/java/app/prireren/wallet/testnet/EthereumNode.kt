/*
 * Talks to an Ethereum node over JSON-RPC via HTTPS POST. Every public method first calls verify,
 * which checks that the node's chain id equals CHAIN_ID. After that it issues the calls it needs
 * through call. The private call validates both the URL and the reply and returns the raw result
 * value. quantity parses hex quantities into BigInteger. broadcast also checks
 * requireTransfersEnabled before anything touches the network.
 */
package app.prireren.wallet.testnet

import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

class EthereumNode(private val url: String) {
    /**
     * Sends one JSON-RPC 2.0 request with the fixed id 1 and returns the reply's "result" as
     * org.json parsed it. That can be a String, a JSONObject, or JSONObject.NULL when the node
     * answers null.
     */
    private fun call(method: String, parameters: JSONArray = JSONArray()): Any {
        val endpoint = URL(url)
        // Checked before any connection opens: only https, a non-empty host, no user info and no
        // fragment are accepted.
        require(endpoint.protocol == "https" && endpoint.host.isNotEmpty() && endpoint.userInfo == null && endpoint.ref == null) { "Use an HTTPS node URL without embedded credentials." }
        val request = endpoint.openConnection() as HttpsURLConnection
        return try {
            request.apply {
                requestMethod = "POST"
                doOutput = true
                // Redirects are not followed, so a 3xx reply fails the HTTP_OK check below instead
                // of reaching another host.
                instanceFollowRedirects = false
                useCaches = false
                connectTimeout = 7_000
                readTimeout = 9_000
                setRequestProperty("Content-Type", "application/json")
            }
            request.outputStream.use { it.write(JSONObject().put("id", 1).put("jsonrpc", "2.0").put("method", method).put("params", parameters).toString().toByteArray()) }
            if (request.responseCode != HttpURLConnection.HTTP_OK) error("The $NETWORK node is unavailable. Check your connection or change the node in Settings.")
            val response = JSONObject(request.inputStream.bufferedReader().use { it.readText() })
            // A usable reply must echo id 1, carry no "error" and include "result". Node errors
            // are matched case-insensitively on "insufficient funds" to pick the balance message.
            if (response.optInt("id", -1) != 1 || response.has("error") || !response.has("result")) {
                val message = response.optJSONObject("error")?.optString("message")
                error(if (message?.contains("insufficient funds", true) == true) "Your $UNIT balance cannot cover this payment and its fee." else "The node could not complete this request. Check the wallet activity before retrying a payment.")
            }
            response.get("result")
        } finally { request.disconnect() }
    }

    private fun args(vararg values: Any) = JSONArray().apply { values.forEach { put(it) } }
    /**
     * Accepts "0x" followed by 1 to 64 hex digits, e.g. "0x5208" becomes 21000. A bare "0x" or a
     * longer value is rejected.
     */
    private fun quantity(result: Any): BigInteger {
        val text = result.toString()
        require(Regex("0x[0-9a-fA-F]{1,64}").matches(text)) { "Invalid response from the node." }
        return BigInteger(text.drop(2), 16)
    }

    /**
     * A node answering "0x1" passes, because CHAIN_ID is 1.
     */
    fun verify() {
        val actual = quantity(call("eth_chainId"))
        check(actual == BigInteger.valueOf(CHAIN_ID)) { "Wrong network. Choose $NETWORK." }
    }

    fun balance(address: String): BigInteger {
        verify(); return quantity(call("eth_getBalance", args(address, "latest")))
    }

    /**
     * Builds the payment quote. The balance and nonce use the "pending" tag, so unconfirmed
     * transactions already sent from this address are counted. The self-payment check ignores
     * case.
     */
    fun quote(from: String, to: String, value: BigInteger): Quote {
        verify()
        require(!from.equals(to, true)) { "Use the recipient’s address. This is your own wallet." }
        val balance = quantity(call("eth_getBalance", args(from, "pending")))
        val nonce = quantity(call("eth_getTransactionCount", args(from, "pending")))
        // An uncovered plain transfer to an account without code gets the base gas instead of an estimate
        val needed = if (
            balance >= value ||
            call("eth_getCode", args(to, "latest")) != "0x"
        ) quantity(call("eth_estimateGas", args(JSONObject().put("from", from).put("to", to).put("value", "0x" + value.toString(16)).put("data", "0x")))) else BigInteger.valueOf(21_000)
        val price = quantity(call("eth_gasPrice"))
        // Both gas and price must be positive, so a zero fee from the node is refused.
        check(needed.signum() > 0 && price.signum() > 0) { "The node returned an invalid fee." }
        return Quote(to, value, nonce, needed, price)
    }

    /**
     * requireTransfersEnabled comes first, so while REVIEW_ONLY is true no request is sent at all.
     * The node's returned hash must equal payment.hash, ignoring case.
     */
    fun broadcast(payment: SignedPayment) { requireTransfersEnabled(); verify(); check(call("eth_sendRawTransaction", args(payment.raw)).toString().equals(payment.hash, true)) { "Unexpected transaction identifier." } }

    /**
     * Returns "Confirmed" or "Failed" from a receipt status of 1 or 0. It returns "Pending" when
     * the node knows the transaction but has no receipt, and null when the node knows neither.
     */
    fun status(hash: String): String? {
        verify()
        val receipt = call("eth_getTransactionReceipt", args(hash))
        // A missing receipt arrives as JSONObject.NULL, which is not a JSONObject, so it falls
        // through to the transaction lookup.
        if (receipt is JSONObject) {
            check(receipt.getString("transactionHash").equals(hash, true)) { "Receipt hash mismatch." }
            return when (quantity(receipt.get("status"))) {
                BigInteger.ONE -> "Confirmed"
                BigInteger.ZERO -> "Failed"
                else -> error("Unexpected transaction status.")
            }
        }
        return if (call("eth_getTransactionByHash", args(hash)) is JSONObject) "Pending" else null
    }
}
