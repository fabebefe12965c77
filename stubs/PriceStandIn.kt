// Stand-in for the ETH/USD spot price service that UsdPrice reads.
package stubs

import java.math.BigDecimal
import org.json.JSONObject

object PriceStandIn {
    const val PATH = "/v2/prices/ETH-USD/spot"

    /** The spot price it serves; null while it has none, when it answers 503. */
    @Volatile var price: BigDecimal? = null

    /** The status and body for a GET of [PATH]. */
    fun answer(): Pair<Int, String> {
        val current = price ?: return 503 to """{"errors":[{"message":"Service unavailable"}]}"""
        return 200 to JSONObject().put("data", JSONObject().put("base", "ETH").put("currency", "USD").put("amount", current.toPlainString())).toString()
    }
}
