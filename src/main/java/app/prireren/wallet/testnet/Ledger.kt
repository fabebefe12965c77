/*
 * Keeps each wallet address's outgoing payments as one JSON array string in private shared
 * preferences, keyed by the lowercased address. Reading parses the whole array and sorts it newest
 * first. Saving reads that list, drops any entry with the same hash, adds the new one and writes
 * the whole array back, so a hash is stored at most once.
 */
package app.prireren.wallet.testnet

import android.content.Context
import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject

/** An outgoing payment; raw keeps the signed bytes until the node has them. */
data class Entry(val hash: String, val to: String, val wei: BigInteger, val time: Long, val state: String, val raw: String)

/** Outgoing payments made on this phone, kept per wallet address in private preferences. */
class Ledger(context: Context) {
    private val data = context.getSharedPreferences("ledger", Context.MODE_PRIVATE)

    fun entries(address: String): List<Entry> {
        // A missing key parses as an empty array, so an address with no payments gives an empty
        // list.
        val stored = JSONArray(data.getString(address.lowercase(), "[]"))
        return (0 until stored.length()).map { stored.getJSONObject(it) }.map {
            Entry(it.getString("hash"), it.getString("to"), BigInteger(it.getString("wei")), it.getLong("time"), it.getString("state"), it.getString("raw"))
        }.sortedByDescending { it.time }
    }

    /** Replaces the entry with the same hash; the write is committed before this returns. */
    fun save(address: String, entry: Entry) {
        // Hashes match ignoring case, and order on disk does not matter because entries() sorts by
        // time.
        val stored = JSONArray()
        (entries(address).filterNot { it.hash.equals(entry.hash, true) } + entry).forEach {
            stored.put(JSONObject().put("hash", it.hash).put("to", it.to).put("wei", it.wei.toString()).put("time", it.time).put("state", it.state).put("raw", it.raw))
        }
        // commit() returns false when the write fails, and check turns that into an
        // IllegalStateException.
        check(data.edit().putString(address.lowercase(), stored.toString()).commit()) { "Could not save the payment record." }
    }
}
