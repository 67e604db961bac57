/*
 * Suspend collectors that move marketplace data into the PluginsTab entity and into database
 * entities. A new query makes loadPlugins search and store the results. It then fans out plugin
 * names: a set of names for loadIcons, and single names for loadLastUpdates and loadReviews. Each
 * update that loadLastUpdates stores is passed on to loadUpdateInfo. Every collector runs until
 * its coroutine is cancelled. Every failed or empty lookup is dropped without retry.
 */
package fleet.settings.plugin

import com.jetbrains.rhizomedb.change
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.new
import fleet.bundles.PluginName
import fleet.bundles.PluginVersion
import fleet.kernel.plugins.PluginScope
import fleet.settings.plugin.marketplace.MarketplaceClient
import fleet.settings.plugin.marketplace.PluginIconTheme
import fleet.settings.plugin.marketplace.PluginQuerySpec
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import noria.StateCell

internal suspend fun loadPlugins(client: MarketplaceClient, pluginsTab: PluginsTab, queryFlow: StateFlow<String>,
                                 installedVersionsState: StateCell<PersistentMap<PluginName, PluginVersion>>,
                                 iconRequests: MutableStateFlow<Set<PluginName>>, reviewsRequests: MutableSharedFlow<PluginName>,
                                 lastUpdateRequests: MutableSharedFlow<PluginName>, pluginScope: PluginScope) {
  // collectLatest cancels the work for an older query when a new one arrives, so only the latest
  // query's results reach the tab.
  queryFlow.collectLatest { query ->
    val found = client.searchPlugins(PluginQuerySpec(query))?.plugins.orEmpty().map {
      BasicPluginInfo(PluginName(it.xmlId), it.name, it.description, it.rating, it.vendor, it.docUrl, it.tags)
    }
    // false sorts before true, so installed plugins come first. The sort is stable, so marketplace
    // order is kept within each group. Example: the marketplace returns [rust, python] with python
    // installed, giving [python, rust].
    val plugins = found.sortedBy { it.pluginName !in installedVersionsState.value }
    change { pluginsTab.plugins = plugins }
    // Replacing the set restarts loadIcons through its collectLatest. An equal set is not emitted
    // again by the StateFlow.
    iconRequests.value = plugins.map { it.pluginName }.toSet()
    for (plugin in plugins) {
      lastUpdateRequests.emit(plugin.pluginName)
      reviewsRequests.emit(plugin.pluginName)
    }
  }
}

internal suspend fun loadIcons(client: MarketplaceClient, pluginsTab: PluginsTab, iconRequests: StateFlow<Set<PluginName>>) {
  iconRequests.collectLatest { names ->
    for (name in names) {
      for (theme in PluginIconTheme.entries) {
        // An icon already stored for this name and theme is not downloaded again. Each plugin can
        // get one icon per PluginIconTheme entry.
        if (findPluginIcon(name, theme) != null) continue
        val path = client.getPluginIconToPath(name, theme) ?: continue
        change { new(PluginIcon(name, theme, path)) }
      }
    }
  }
}

internal suspend fun loadReviews(client: MarketplaceClient, pluginsTab: PluginsTab, reviewsRequests: SharedFlow<PluginName>) {
  reviewsRequests.collect { name ->
    val id = client.getPluginInformation(name)?.id ?: return@collect
    // Asks for the first page of up to ten reviews. A later request for the same name overwrites
    // that name's entry in the reviews map.
    val reviews = client.getPluginReviews(id, 0, 10) ?: return@collect
    change { pluginsTab.reviews = pluginsTab.reviews.put(name, reviews) }
  }
}

internal suspend fun loadLastUpdates(client: MarketplaceClient, pluginsTab: PluginsTab, lastUpdateRequests: SharedFlow<PluginName>,
                                     updateInfoRequests: MutableSharedFlow<PluginUpdate>) {
  lastUpdateRequests.collect { name ->
    val update = client.searchUpdates(listOf(name), null)?.updates?.firstOrNull() ?: return@collect
    // Within one transaction, every older update for the name and the PluginUpdateInfo entities
    // pointing at it are deleted before the new one is added. This leaves one update per name and
    // no info pointing at a deleted update.
    change {
      for (old in PluginUpdate.pluginAttr.entities(name)) {
        PluginUpdateInfo.pluginUpdateAttr.entities(old).forEach { it.delete() }
        old.delete()
      }
      new(update)
    }
    // Emitted only after the change, so loadUpdateInfo receives an update that is already stored.
    updateInfoRequests.emit(update)
  }
}

internal suspend fun loadUpdateInfo(client: MarketplaceClient, updateInfoRequests: SharedFlow<PluginUpdate>) {
  updateInfoRequests.collect { update ->
    val descriptor = client.getUpdateInformation(update.plugin, update.version) ?: return@collect
    // Links the info to the stored update entity, which is the key that
    // PluginUpdateInfo.pluginUpdateAttr finds it by.
    change { new(PluginUpdateInfo(update, descriptor.presentableName, descriptor.description)) }
  }
}
