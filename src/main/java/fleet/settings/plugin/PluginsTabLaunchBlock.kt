/*
 * Starts the plugins tab's five loaders as sibling coroutines. They are linked only by request
 * flows. The plugin loader holds the write side of the icon, reviews and last-update request
 * flows. The icon, reviews and last-update loaders read those flows. The last-update loader also
 * writes update-info requests, which the update-info loader reads.
 */
package fleet.settings.plugin

import fleet.bundles.PluginName
import fleet.bundles.PluginVersion
import fleet.kernel.plugins.PluginScope
import fleet.settings.plugin.marketplace.MarketplaceClient
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import noria.StateCell

internal class PluginsTabLaunchBlock(
    private val client: MarketplaceClient,
    private val pluginsTab: PluginsTab,
    private val queryFlow: StateFlow<String>,
    private val installedVersionsState: StateCell<PersistentMap<PluginName, PluginVersion>>,
    private val iconRequestMutableStateFlow: MutableStateFlow<Set<PluginName>>,
    private val reviewsRequestMutableFlow: MutableSharedFlow<PluginName>,
    private val lastUpdateRequestMutableFlow: MutableSharedFlow<PluginName>,
    private val pluginScope: PluginScope,
    private val iconRequestStateFlow: StateFlow<Set<PluginName>>,
    private val reviewsRequestFlow: SharedFlow<PluginName>,
    private val lastUpdateRequestFlow: SharedFlow<PluginName>,
    private val updateInfoRequestMutableFlow: MutableSharedFlow<PluginUpdate>,
    private val updateInfoRequestFlow: SharedFlow<PluginUpdate>,
) {
    /**
     * Each launch returns at once, so run does not wait for any loader, and the loaders run
     * concurrently in whatever scope the caller supplies.
     */
    fun run(scope: CoroutineScope) {
        scope.launch {
            // Only this loader gets the query flow, the installed-versions cell and the plugin
            // scope; it gets the mutable ends of the request flows so it can emit requests.
            loadPlugins(
                client,
                pluginsTab,
                queryFlow,
                installedVersionsState,
                iconRequestMutableStateFlow,
                reviewsRequestMutableFlow,
                lastUpdateRequestMutableFlow,
                pluginScope
            )
        }
        scope.launch {
            loadIcons(client, pluginsTab, iconRequestStateFlow)
        }
        scope.launch {
            loadReviews(client, pluginsTab, reviewsRequestFlow)
        }
        scope.launch {
            // The update-info flow is written here and read by the loader launched next, which
            // takes only the client and that flow.
            loadLastUpdates(client, pluginsTab, lastUpdateRequestFlow, updateInfoRequestMutableFlow)
        }
        scope.launch {
            loadUpdateInfo(client, updateInfoRequestFlow)
        }
    }
}
