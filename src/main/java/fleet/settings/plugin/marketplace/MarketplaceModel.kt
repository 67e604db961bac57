/*
 * URL builders, GraphQL query text and serializable response shapes for the plugin marketplace.
 * Response fields have defaults, so missing data or lists decode to null or empty values instead
 * of failing.
 */
package fleet.settings.plugin.marketplace

import fleet.bundles.PluginVersion
import fleet.settings.plugin.PluginUpdate
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object MarketplaceUrls {
  /**
   * A getter, so the system property is read on every call. A property set after start-up, as the
   * tests do for a server on a random port, takes effect for the next URL.
   */
  private val baseUrl get() = System.getProperty("marketplace.url", "http://localhost:8089")

  fun searchPluginsURL() = "$baseUrl/api/search/graphql"
  fun getPluginMetaUrl(xmlId: String) = "$baseUrl/api/plugins/$xmlId"
  fun getUpdateMetaUrl(xmlId: String, version: String) = "$baseUrl/api/plugins/$xmlId/updates/$version"
  /**
   * The enum name goes into the query string, for example theme=DARCULA.
   */
  fun getPluginIcon(xmlId: String, theme: PluginIconTheme) = "$baseUrl/api/plugins/$xmlId/icon?theme=$theme"
  fun getReviewUrl(id: String, max: Int, offset: Int) = "$baseUrl/api/plugins/$id/comments?max=$max&offset=$offset"
}

enum class PluginIconTheme { DEFAULT, DARCULA }

@Serializable
data class QueryData(val query: String)

data class PluginQuerySpec(val query: String, val max: Int = 20)

object GraphqlQueries {
  /**
   * Json.encodeToString of a String gives a quoted, escaped string literal, so input with quotes
   * or backslashes cannot break the query text. Example: rust becomes "rust".
   */
  private fun quote(value: String) = Json.encodeToString(value)

  /**
   * Example: PluginQuerySpec("rust") gives plugins(search: {query: "rust", max: 20}) with the
   * listed plugin fields selected.
   */
  fun plugins(spec: PluginQuerySpec) =
    "{ plugins(search: {query: ${quote(spec.query)}, max: ${spec.max}}) " +
    "{ plugins { id xmlId name description rating vendor docUrl tags } } }"

  /**
   * Names [a, b] give pluginXmlIds: ["a", "b"]. The shipVersion clause is added only when a
   * version is given.
   */
  fun updates(names: List<String>, shipVersion: PluginVersion?) =
    "{ updates(search: {pluginXmlIds: [${names.joinToString(", ", transform = ::quote)}]" +
    (shipVersion?.let { ", shipVersion: ${quote(it.presentableText)}" } ?: "") + "}) { updates { plugin version size } } }"
}

@Serializable
data class GraphQLPluginResponse(val data: Data? = null) {
  @Serializable
  data class Data(val plugins: GraphQLPluginList? = null)
}

@Serializable
data class GraphQLPluginList(val plugins: List<PluginData> = emptyList())

@Serializable
data class GraphQLUpdateResponse(val data: Data? = null) {
  @Serializable
  data class Data(val updates: GraphQLUpdatesList? = null)
}

@Serializable
data class GraphQLUpdatesList(val updates: List<PluginUpdate> = emptyList())

@Serializable
data class PluginData(val id: String, val xmlId: String, val name: String, val description: String? = null,
                      val rating: Double? = null, val vendor: String = "", val docUrl: String? = null,
                      val tags: List<String> = emptyList())

@Serializable
data class PluginReview(val author: String, val comment: String, val rating: Int)
