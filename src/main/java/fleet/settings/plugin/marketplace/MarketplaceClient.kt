/*
 * Fetches plugin data from the marketplace over HTTP and decodes the JSON replies into typed
 * results. Plugin and update searches go through searchGraphQL, which posts a JSON-encoded
 * QueryData and decodes the reply with the caller's serializer; the other methods send GET
 * requests or download a file. Every decode goes through decodeFromStringOrNull, so a body that
 * doesn't match the expected shape yields null instead of an exception. Icon downloads and update
 * lookups also catch request failures and return null, while the remaining requests let network
 * errors propagate to the caller.
 */
package fleet.settings.plugin.marketplace

import fleet.bundles.PluginDescriptor
import fleet.bundles.PluginName
import fleet.bundles.PluginVersion
import fleet.net.downloadFile
import fleet.util.async.catching
import fleet.util.logging.KLogger
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import java.nio.file.Path
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class MarketplaceClient(private val httpClient: HttpClient) {

  /**
   * With ignoreUnknownKeys, replies may carry fields the data classes don't declare without the
   * decode failing.
   */
  private val parser = Json {
    ignoreUnknownKeys = true
  }

  private val logger: KLogger by lazy { fleet.util.logging.logger<MarketplaceClient>() }

  internal suspend fun searchPlugins(spec: PluginQuerySpec): GraphQLPluginList? {
    val response = searchGraphQL(query = QueryData(GraphqlQueries.plugins(spec)), GraphQLPluginResponse.serializer())
    // Null when the body failed to decode or when data or plugins is absent from the reply.
    return response?.data?.plugins
  }

  internal suspend fun searchUpdates(pluginNames: List<PluginName>, shipVersion: PluginVersion?): GraphQLUpdatesList? {
    val names = pluginNames.map(PluginName::name)
    val response = searchGraphQL(query = QueryData(GraphqlQueries.updates(names, shipVersion)), GraphQLUpdateResponse.serializer())
    return response?.data?.updates
  }

  internal suspend fun getPluginIconToPath(pluginName: PluginName, theme: PluginIconTheme): Path? {
    val result = catching {
      httpClient.downloadFile(MarketplaceUrls.getPluginIcon(pluginName.name, theme))
    }
    result.onFailure {
      if (logger.isWarnEnabled)
        logger.warn(it, "failed to download plugin icon for ${pluginName.name}")
    }

    return result.getOrNull()
  }

  internal suspend fun getPluginInformation(pluginName: PluginName): PluginData? {
    val body = httpClient.get(MarketplaceUrls.getPluginMetaUrl(pluginName.name)).bodyAsText()
    return parser.decodeFromStringOrNull(deserializer = PluginData.serializer(), string = body)
  }

  /**
   * A failed request is logged at error level and returns null, as does a body that doesn't
   * decode, so callers can't tell the two apart.
   */
  suspend fun getUpdateInformation(pluginName: PluginName, version: String): PluginDescriptor? {
    val result = catching {
      httpClient.get(MarketplaceUrls.getUpdateMetaUrl(pluginName.name, version)).bodyAsText()
    }
    result.onFailure {
      if (logger.isErrorEnabled)
        logger.error("failed to get update information of plugin ${pluginName.name} ($version): $it")
    }

    val body = result.getOrNull() ?: return null
    return parser.decodeFromStringOrNull(deserializer = PluginDescriptor.serializer(), string = body)
  }

  internal suspend fun getPluginReviews(id: String, offset: Int, max: Int): List<PluginReview>? {
    // getReviewUrl takes max before offset, the reverse of this method's parameter order.
    val urlString = MarketplaceUrls.getReviewUrl(id, max, offset)
    val body = httpClient.get(urlString).bodyAsText()
    return parser.decodeFromStringOrNull(deserializer = ListSerializer(PluginReview.serializer()), string = body)
  }

  suspend fun pluginExists(pluginName: PluginName, version: PluginVersion): Boolean {
    // Existence is inferred from whether update metadata was fetched and decoded, so a network
    // error or a malformed reply also reads as false.
    return getUpdateInformation(pluginName, version.presentableText) != null
  }

  // make HTTP query to graphql marketplace
  private suspend fun <T> searchGraphQL(query: QueryData, serializer: KSerializer<T>): T? {
    // The request body is always encoded with QueryData's serializer; the caller's serializer is
    // used only to decode the response.
    val q = parser.encodeToString(serializer = QueryData.serializer(), value = query)
    val url = MarketplaceUrls.searchPluginsURL()
    if (logger.isDebugEnabled) {
      logger.debug("Request $url marketplace with query $query")
    }
    val response = httpClient.post(url) {
      setBody(TextContent(q, ContentType.Application.Json))
    }
    val body = response.bodyAsText()
    if (logger.isDebugEnabled) {
      logger.debug("Response from $url marketplace: $body")
    }
    return parser.decodeFromStringOrNull(deserializer = serializer, string = body)
  }

  /**
   * Only SerializationException is caught: the deserializer and the raw body are logged and null
   * is returned, while other exception types propagate.
   */
  private fun <T> Json.decodeFromStringOrNull(deserializer: DeserializationStrategy<T>, string: String): T? {
    return try {
      decodeFromString(deserializer = deserializer, string = string)
    }
    catch (e: SerializationException) {
      if (logger.isErrorEnabled) {
        logger.error("The $deserializer failed to decode marketplace response: $string")
      }
      null
    }
  }
}
