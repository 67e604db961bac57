/*
 * Carries out the plugin tab's install and workspace actions as edits of the PluginScope's
 * installedVersions map and its workspacePlugins map of per-file plugin sets. Every action goes
 * through managePlugin, which launches a coroutine on the scope and returns at once, so the edit
 * lands later. A PluginsManagementActionProgress entity for the plugin marks the edit as running.
 */
package fleet.settings.plugin

import com.jetbrains.rhizomedb.change
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.new
import fleet.api.FileAddress
import fleet.bundles.PluginName
import fleet.bundles.PluginSet
import fleet.bundles.PluginVersion
import fleet.frontend.layout.WindowEntity
import fleet.kernel.plugins.PluginScope
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentSetOf
import kotlinx.coroutines.launch

/** Holds a progress entity for the plugin while [body] changes the plugin sets. */
private fun PluginScope.managePlugin(pluginName: PluginName, body: () -> Unit) {
  // Three separate change transactions create the entity, run the body and delete the entity. This
  // keeps the progress entity visible to readers while the body runs, and finally removes it even
  // when the body throws.
  launch {
    val progress = change { new(PluginsManagementActionProgress(pluginName)) }
    try {
      change(body)
    }
    finally {
      change { progress.delete() }
    }
  }
}

internal fun addGloballyAction(pluginScope: PluginScope, workspaceFile: FileAddress?, pluginName: PluginName,
                               installed: PluginInstalledState, trustedPlugins: PluginSet, frontendOnly: Boolean,
                               window: WindowEntity) = pluginScope.managePlugin(pluginName) {
  // Takes the version from the first PluginUpdate stored for the plugin. With none stored, the
  // lambda returns and the installed map is left as it was. Example: a stored update with version
  // "1.2" installs PluginVersion("1.2").
  val version = PluginUpdate.pluginAttr.entities(pluginName).firstOrNull()?.version ?: return@managePlugin
  pluginScope.installedVersions.value = pluginScope.installedVersions.value.put(pluginName, PluginVersion(version))
}

internal fun removeAction(pluginScope: PluginScope, workspaceFile: FileAddress?, pluginName: PluginName,
                          presentableName: String, installed: PluginInstalledState, trustedPlugins: PluginSet,
                          frontendOnly: Boolean, window: WindowEntity) = pluginScope.managePlugin(pluginName) {
  // Removing a name that is not in the map leaves the map unchanged.
  pluginScope.installedVersions.value = pluginScope.installedVersions.value.remove(pluginName)
}

internal fun addToWorkspaceAction(pluginScope: PluginScope, pluginName: PluginName, workspaceFile: FileAddress,
                                  installed: PluginInstalledState, trustedPlugins: PluginSet) =
  pluginScope.changeWorkspace(pluginName, workspaceFile) { add(pluginName) }

internal fun removeFromWorkspaceAction(pluginScope: PluginScope, workspaceFile: FileAddress, pluginName: PluginName,
                                       installed: PluginInstalledState, trustedPlugins: PluginSet,
                                       presentableName: String, window: WindowEntity) =
  pluginScope.changeWorkspace(pluginName, workspaceFile) { remove(pluginName) }

/**
 * Reads the set for workspaceFile, or an empty set if the file has none, applies update and stores
 * the result back. Removing the last plugin leaves an empty set under the file rather than
 * dropping the key.
 */
private fun PluginScope.changeWorkspace(pluginName: PluginName, workspaceFile: FileAddress,
                                        update: PersistentSet<PluginName>.() -> PersistentSet<PluginName>) =
  managePlugin(pluginName) {
    val plugins = workspacePlugins.value
    workspacePlugins.value = plugins.put(workspaceFile, (plugins[workspaceFile] ?: persistentSetOf()).update())
  }
