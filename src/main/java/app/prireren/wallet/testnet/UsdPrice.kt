/*
 * Converts between wei amounts and US dollars using an ETH/USD spot price fetched over HTTPS.
 * fetch supplies the price, and display and toWei take it as an argument.
 */
package app.prireren.wallet.testnet

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/** Public ETH/USD spot price, used to show and enter dollar amounts. */
object UsdPrice {
    private val url = URL("https://api.coinbase.com/v2/prices/ETH-USD/spot")

    fun fetch(): BigDecimal {
        val connection = url.openConnection() as HttpsURLConnection
        try {
            connection.connectTimeout = 3_500
            connection.readTimeout = 3_500
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            // Any non-200 status fails here before the body is read, and that includes redirects
            // because they are not followed.
            check(connection.responseCode == HttpURLConnection.HTTP_OK)
            val data = connection.inputStream.bufferedReader().use { JSONObject(it.readText()).getJSONObject("data") }
            // A reply quoting any other pair is rejected, so its amount is never used as a price.
            require(data.getString("base") == "ETH" && data.getString("currency") == "USD")
            return BigDecimal(data.getString("amount")).also { require(it > BigDecimal.ZERO) }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Example: 1.5e18 wei at price 2000.005 is 3000.0075, which displays as "$3000.01".
     */
    fun display(wei: BigInteger, price: BigDecimal): String =
        "$" + BigDecimal(wei, 18).multiply(price).setScale(2, RoundingMode.HALF_UP).toPlainString()

    /** Rounds down to the nearest ETH wei; the user never sends more USD value than entered. */
    fun toWei(usd: String, price: BigDecimal): BigInteger {
        // At most twelve integer digits, no leading zeros, no sign and at most two decimals: "0.5"
        // passes, while "01" and "1.234" fail.
        require(usd.trim().matches(Regex("(?:0|[1-9][0-9]{0,11})(?:\\.[0-9]{1,2})?"))) {
            "Enter a dollar amount with up to two decimal places."
        }
        require(price > BigDecimal.ZERO)
        // Example: "10" at price 2500 gives 10e18 / 2500 = 4e15 wei, and any fractional wei is
        // dropped.
        val wei = BigDecimal(usd.trim()).movePointRight(18)
            .divide(price, 0, RoundingMode.DOWN)
            .toBigIntegerExact()
        // This catches "0" and "0.00", and also amounts so small that they truncate to zero wei.
        require(wei > BigInteger.ZERO) { "Enter a positive dollar amount." }
        return wei
    }
}
