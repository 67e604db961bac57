/*
 * Gives the plugins tab setup a fresh coroutine scope and hands it every constructor value
 * unchanged, so the tab's loading work lives inside a single suspending call.
 */
package fleet.settings.plugin

import fleet.bundles.PluginName
import fleet.bundles.PluginVersion
import fleet.kernel.plugins.PluginScope
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import noria.StateCell

internal class PluginsTabCoroutineBlock(
    private val pluginsTab: PluginsTab,
    private val queryFlow: StateFlow<String>,
    private val installedVersionsState: StateCell<PersistentMap<PluginName, PluginVersion>>,
    private val pluginScope: PluginScope,
) {
    suspend fun run() {
        // coroutineScope returns only after the setup block returns and every coroutine launched
        // as a child of this scope has completed.
        coroutineScope {
            PluginsTabSetupBlock(
                pluginsTab,
                queryFlow,
                installedVersionsState,
                pluginScope
            ).run(this)
        }
    }
}
