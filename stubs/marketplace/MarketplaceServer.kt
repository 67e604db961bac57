// Stand-in for the plugin marketplace server: answers the client's calls from stubs/marketplace/plugins.json, on loopback.
package marketplace

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private val plugins = Json.parseToJsonElement(File("stubs/marketplace/plugins.json").readText()).jsonArray.map { it.jsonObject }

private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.content

private fun JsonObject.list(key: String) = this[key]!!.jsonArray.map { it.jsonObject }

private fun JsonObject.meta() = JsonObject(this - "updates" - "reviews")

private fun find(key: String) = plugins.firstOrNull { it.text("xmlId") == key || it.text("id") == key }

/**
 * This stub picks the arguments out of the query text with regular expressions and gives a 404
 * when they are missing, while a GraphQL server parses the whole query and reports failures in an
 * errors field.
 */
private fun graphql(body: String): String? {
  val query = Json.parseToJsonElement(body).jsonObject.text("query")!!
  fun arg(name: String, pattern: String) = Regex("$name: ($pattern)").find(query)?.groupValues?.get(1)
  val (key, result) = if ("updates(" in query) {
    val names = Json.parseToJsonElement(arg("pluginXmlIds", "\\[[^\\]]*\\]")!!).jsonArray.map { it.jsonPrimitive.content }
    "updates" to names.mapNotNull(::find).map { JsonObject(it.list("updates").last() - "description" + ("plugin" to it["xmlId"]!!)) }
  }
  else {
    val text = Json.parseToJsonElement(arg("query", "\"(?:[^\"\\\\]|\\\\.)*\"")!!).jsonPrimitive.content.trim()
    "plugins" to plugins.filter { p ->
      (listOf(p.text("name"), p.text("xmlId"), p.text("description")) + p["tags"]!!.jsonArray.map { it.jsonPrimitive.content })
        .any { it.orEmpty().contains(text, ignoreCase = true) }
    }.take(arg("max", "\\d+")!!.toInt()).map { it.meta() }
  }
  return """{"data": {"$key": {"$key": ${JsonArray(result)}}}}"""
}

/**
 * This stub draws the plugin's name initials on a background derived from its xmlId, while the
 * marketplace serves the icon image published with the plugin.
 */
private fun icon(plugin: JsonObject, theme: String?): String {
  val initials = plugin.text("name")!!.split(" ").joinToString("") { it.take(1) }
  val dark = theme == "DARCULA"
  val background = "#%06X".format(plugin.text("xmlId").hashCode() and 0x5F5F5F or if (dark) 0x202020 else 0xA0A0A0)
  val color = if (dark) "#F0F0F0" else "#1E1F22"
  return """<svg xmlns="http://www.w3.org/2000/svg" width="80" height="80"><rect width="80" height="80" rx="14" fill="$background"/>""" +
         """<text x="40" y="52" font-size="30" text-anchor="middle" fill="$color">$initials</text></svg>"""
}

private fun answer(exchange: HttpExchange): String? {
  val path = exchange.requestURI.path.trim('/').split("/")
  val params = exchange.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
  if (exchange.requestMethod == "POST" && path == listOf("api", "search", "graphql")) return graphql(exchange.requestBody.readBytes().decodeToString())
  if (path.size < 3 || path[0] != "api" || path[1] != "plugins") return null
  val plugin = find(path[2]) ?: return null
  return when (path.getOrNull(3)) {
    null -> plugin.meta().toString()
    "icon" -> icon(plugin, params["theme"])
    "comments" -> JsonArray(plugin.list("reviews").drop(params["offset"]!!.toInt()).take(params["max"]!!.toInt())).toString()
    "updates" -> plugin.list("updates").firstOrNull { it.text("version") == path.getOrNull(4) }?.let {
      JsonObject(it - "size" + ("id" to plugin["xmlId"]!!) + ("presentableName" to plugin["name"]!!)).toString()
    }
    else -> null
  }
}

/** Port 0 takes a free port: the returned server's address tells which. */
fun startMarketplace(port: Int): HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
  createContext("/") { exchange ->
    val body = runCatching { answer(exchange) }.getOrNull()?.toByteArray()
    exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
    exchange.responseBody.use { if (body != null) it.write(body) }
  }
  start()
}

fun main(args: Array<String>) = println("Marketplace stand-in on port ${startMarketplace(args.firstOrNull()?.toInt() ?: 8089).address.port}")
