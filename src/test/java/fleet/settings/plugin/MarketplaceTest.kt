/*
 * Integration tests against a local marketplace server started for each test instance and stopped
 * after each test. The server's port is written into the property that MarketplaceUrls reads. The
 * tests cover each client call, the results when the server is gone, the whole tab loading
 * pipeline, and the failure without an HttpClientApi in the coroutine context.
 */
package fleet.settings.plugin

import com.jetbrains.rhizomedb.change
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entityOnNonUniqueAttribute
import com.jetbrains.rhizomedb.new
import fleet.bundles.PluginName
import fleet.bundles.PluginVersion
import fleet.kernel.plugins.PluginScope
import fleet.net.HttpClientApi
import fleet.settings.plugin.marketplace.MarketplaceClient
import fleet.settings.plugin.marketplace.PluginIconTheme
import fleet.settings.plugin.marketplace.PluginQuerySpec
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlin.io.path.readText
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import marketplace.startMarketplace
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MarketplaceTest {
  /**
   * Port 0 lets the system choose a free port. The property is set before any client call builds a
   * URL.
   */
  private val server = startMarketplace(0).also { System.setProperty("marketplace.url", "http://localhost:${it.address.port}") }
  private val client = MarketplaceClient(HttpClient(CIO))
  private val rust = PluginName("fleet.rust")

  @After
  fun stop() = server.stop(0)

  @Test
  fun clientAnswersFromTheMarketplace() = runBlocking {
    // The server answers this search with rust before python.
    assertEquals(listOf("fleet.rust", "fleet.python"), client.searchPlugins(PluginQuerySpec("LANGUAGE"))!!.plugins.map { it.xmlId })
    val update = client.searchUpdates(listOf(rust), PluginVersion("1.0"))!!.updates.single()
    assertEquals("1.4.2" to 2411724L, update.version to update.size)
    assertEquals("Rust", client.getUpdateInformation(rust, "1.4.2")!!.presentableName)
    assertTrue(client.pluginExists(rust, PluginVersion("1.3.0")))
    assertFalse(client.pluginExists(rust, PluginVersion("9.9")))
    assertTrue(client.getPluginIconToPath(rust, PluginIconTheme.DARCULA)!!.readText().contains("#F0F0F0"))
    val id = client.getPluginInformation(rust)!!.id
    // Arguments (1, 2) return the second and third authors, skipping ana.
    assertEquals(listOf("ben", "cleo"), client.getPluginReviews(id, 1, 2)!!.map { it.author })
    // An unknown plugin gives null rather than throwing.
    assertNull(client.getPluginInformation(PluginName("none")))
  }

  @Test
  fun unreachableMarketplace() = runBlocking {
    // With the server stopped, these two calls give null, while searchPlugins throws. The last
    // assertion only needs some exception.
    server.stop(0)
    assertNull(client.getUpdateInformation(rust, "1.4.2"))
    assertNull(client.getPluginIconToPath(rust, PluginIconTheme.DEFAULT))
    assertNotNull(runCatching { client.searchPlugins(PluginQuerySpec("rust")) }.exceptionOrNull())
  }

  /**
   * Polls every 20 ms and fails with a timeout after 20 seconds.
   */
  private suspend fun until(check: () -> Boolean) = withTimeout(20_000) { while (!check()) delay(20) }

  @Test
  fun tabLoadsThePluginsFound() = runBlocking {
    val tab = change { new(PluginsTab()) }
    val scope = PluginScope(this)
    // python is marked installed, so loadPlugins sorts it ahead of rust.
    scope.installedVersions.value = persistentMapOf(PluginName("fleet.python") to PluginVersion("2.0.1"))
    val query = MutableStateFlow("language")
    // The HttpClientApi element in the context is required by PluginsTabCoroutineBlock, as
    // tabNeedsAnHttpClient shows.
    val job = launch(HttpClientApi(HttpClient(CIO))) { PluginsTabCoroutineBlock(tab, query, scope.installedVersions, scope).run() }
    val update = { PluginUpdate.pluginAttr.entities(rust).singleOrNull() }
    val info = { update()?.let { PluginUpdateInfo.pluginUpdateAttr.entityOnNonUniqueAttribute(it) } }
    // Waits for every stage: the update info, which needs the update first, reviews for both found
    // plugins, and rust icons for both themes.
    until { info() != null && tab.reviews.size == 2 && PluginIconTheme.entries.all { findPluginIcon(rust, it) != null } }
    assertEquals(listOf("fleet.python", "fleet.rust"), tab.plugins.map { it.pluginName.name })
    assertEquals("1.4.2", update()!!.version)
    assertEquals("Rust: completion, navigation and cargo runs.", info()!!.description)
    // The loader asks for up to ten reviews, so all three authors arrive.
    assertEquals(listOf("ana", "ben", "cleo"), tab.reviews[rust]!!.map { it.author })
    // The new query cancels the old search through collectLatest, and only Docker should remain.
    query.value = "docker"
    until { tab.plugins.map { it.name } == listOf("Docker") }
    // The collectors never finish on their own, so without cancelling, runBlocking would keep
    // waiting for them.
    job.cancel()
  }

  @Test
  fun tabNeedsAnHttpClient() = runBlocking {
    val scope = PluginScope(this)
    val failure = runCatching { PluginsTabCoroutineBlock(PluginsTab(), MutableStateFlow(""), scope.installedVersions, scope).run() }
    assertEquals("must have an HttpClientApi in coroutine context", failure.exceptionOrNull()?.message)
  }
}
