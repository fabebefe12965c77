// Stand-in for the Ethereum JSON-RPC node: answers what EthereumNode calls, from state that whoever starts it holds.
package stubs

import java.math.BigInteger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/** A node on [chainId] that holds no contracts and receives no transactions. */
class NodeStandIn(private val chainId: Long = 1, @Volatile var gasPrice: BigInteger = BigInteger.valueOf(1_000_000_000)) {
    private val balances = ConcurrentHashMap<String, BigInteger>()

    /** The methods it was asked, in order. */
    val asked = CopyOnWriteArrayList<String>()

    fun setBalance(address: String, wei: BigInteger) { balances[address.lowercase()] = wei }

    /** Answers one JSON-RPC 2.0 request, echoing its id. */
    fun answer(body: String): String {
        val request = JSONObject(body)
        val params = request.optJSONArray("params") ?: JSONArray()
        val method = request.optString("method")
        asked += method
        val reply = JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id"))
        // Every address has nonce zero and empty code, and the gas estimate is only the intrinsic
        // gas, whereas a real node reports each account's nonce and code and adds the gas the call
        // uses when it runs.
        val result: Any = when (method) {
            "eth_chainId" -> hex(BigInteger.valueOf(chainId))
            "eth_getBalance" -> hex(balances[params.getString(0).lowercase()] ?: BigInteger.ZERO)
            "eth_getTransactionCount" -> hex(BigInteger.ZERO)
            "eth_getCode" -> "0x"
            "eth_estimateGas" -> hex(intrinsicGas(params.getJSONObject(0)))
            "eth_gasPrice" -> hex(gasPrice)
            else -> return reply.put("error", JSONObject().put("code", -32601).put("message", "Method not found")).toString()
        }
        return reply.put("result", result).toString()
    }

    /** 21000 a transaction, 32000 more to create a contract, 4 a zero data byte and 16 any other. */
    private fun intrinsicGas(call: JSONObject): BigInteger {
        val data = call.optString("data", "0x").removePrefix("0x").chunked(2)
        val gas = 21_000L + (if (call.has("to")) 0 else 32_000L) + data.sumOf { if (it == "00") 4L else 16L }
        return BigInteger.valueOf(gas)
    }

    private fun hex(value: BigInteger) = "0x" + value.toString(16)
}
