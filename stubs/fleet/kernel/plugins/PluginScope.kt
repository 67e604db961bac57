// Stand-in for the host kernel's plugin scope: the installed plugin versions and the plugins each workspace requires.
package fleet.kernel.plugins

import fleet.api.FileAddress
import fleet.bundles.PluginName
import fleet.bundles.PluginVersion
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.CoroutineScope
import noria.StateCell

class PluginScope(scope: CoroutineScope) : CoroutineScope by scope {
  val installedVersions = StateCell<PersistentMap<PluginName, PluginVersion>>(persistentMapOf())
  val workspacePlugins = StateCell<PersistentMap<FileAddress, PersistentSet<PluginName>>>(persistentMapOf())
}
