// Test launcher for stubs/alchemy/server.js, the loopback stand-in for Alchemy's Ethereum mainnet
// JSON-RPC and Prices API (a ganache chain with chain id 1 and a fixed ETH/USD price).
// Run from the project root; needs Node and `npm ci` in stubs/alchemy.
package standin

import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL

class AlchemyStandIn(price: String = "3000.00", priceAgeSeconds: Int = 0) {
    private val process = ProcessBuilder(
        "node", "stubs/alchemy/server.js", "--port", "0", "--price", price, "--price-age", priceAgeSeconds.toString()
    )
        .redirectError(ProcessBuilder.Redirect.INHERIT)
        .start()

    val baseUrl: String = process.inputStream.bufferedReader().lineSequence()
        .firstOrNull { it.startsWith("listening on ") }
        ?.removePrefix("listening on ")
        ?: error("The Alchemy stand-in did not start.")

    fun fund(address: String, wei: BigInteger) {
        val answer = rpc("evm_setAccountBalance", "\"$address\",\"0x${wei.toString(16)}\"")
        check("\"result\":true" in answer) { "The stand-in did not fund $address: $answer" }
    }

    /** Stops or starts ganache's miner, so that broadcast transactions stay pending until it runs again. */
    fun mining(on: Boolean) {
        val answer = rpc(if (on) "miner_start" else "miner_stop", "")
        check("\"result\":true" in answer) { "The stand-in did not switch its miner: $answer" }
    }

    private fun rpc(method: String, params: String): String {
        val connection = URL("$baseUrl/v2/stand-in").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use {
            it.write("""{"jsonrpc":"2.0","id":1,"method":"$method","params":[$params]}""".toByteArray())
        }
        return connection.inputStream.bufferedReader().use { it.readText() }
    }

    fun close() {
        process.destroy()
        process.waitFor()
    }
}
