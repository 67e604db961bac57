/*
 * Builds the marketplace client and the request flows that connect the plugins tab loaders. The
 * client is built from the HTTP client found in the coroutine context. Each request channel is
 * made as a mutable flow with a read-only view. Writers get the mutable flow and readers get the
 * view, then PluginsTabLaunchBlock starts the loaders inside the scope given by withEntities for
 * pluginsTab.
 */
package fleet.settings.plugin

import fleet.bundles.PluginName
import fleet.bundles.PluginVersion
import fleet.kernel.plugins.PluginScope
import fleet.kernel.withEntities
import fleet.net.HttpClientApi
import fleet.settings.plugin.marketplace.MarketplaceClient
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import noria.StateCell

internal class PluginsTabSetupBlock(
    private val pluginsTab: PluginsTab,
    private val queryFlow: StateFlow<String>,
    private val installedVersionsState: StateCell<PersistentMap<PluginName, PluginVersion>>,
    private val pluginScope: PluginScope,
) {
    suspend fun run(scope: CoroutineScope) {
        // Both a missing HttpClientApi element and a null httpClient() end setup with an
        // IllegalStateException, before any flow is created or any loader starts.
        val httpClientApi = scope.coroutineContext[HttpClientApi]
                            ?: error("must have an HttpClientApi in coroutine context")
        val httpClient = httpClientApi.httpClient() ?: error("must have an HttpClientApi in coroutine context")
        val client = MarketplaceClient(httpClient)

        // Icon requests travel as a whole set in a StateFlow, so a reader sees only the latest set
        // and skips an update equal to the current one.
        val iconRequestMutableStateFlow = MutableStateFlow(setOf<PluginName>())
        val iconRequestStateFlow = iconRequestMutableStateFlow.asStateFlow()

        // These shared flows use the default settings: no replay and no buffer. An emit suspends
        // until every current subscriber takes the value, and a value emitted while nobody
        // subscribes is lost.
        val reviewsRequestMutableFlow = MutableSharedFlow<PluginName>()
        val reviewsRequestFlow = reviewsRequestMutableFlow.asSharedFlow()

        val lastUpdateRequestMutableFlow = MutableSharedFlow<PluginName>()
        val lastUpdateRequestFlow = lastUpdateRequestMutableFlow.asSharedFlow()

        val updateInfoRequestMutableFlow = MutableSharedFlow<PluginUpdate>()
        val updateInfoRequestFlow = updateInfoRequestMutableFlow.asSharedFlow()

        // The loaders are started from the withEntities receiver scope, not from the scope passed
        // to run.
        withEntities(pluginsTab) {
            PluginsTabLaunchBlock(
                client,
                pluginsTab,
                queryFlow,
                installedVersionsState,
                iconRequestMutableStateFlow,
                reviewsRequestMutableFlow,
                lastUpdateRequestMutableFlow,
                pluginScope,
                iconRequestStateFlow,
                reviewsRequestFlow,
                lastUpdateRequestFlow,
                updateInfoRequestMutableFlow,
                updateInfoRequestFlow,
            ).run(this@withEntities)
        }
    }

}
