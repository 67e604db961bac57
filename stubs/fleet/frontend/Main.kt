// Stand-in for the host editor: a window with the Plugins tab, its entities and the host's plugin sets.
package fleet.frontend

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.jetbrains.rhizomedb.change
import com.jetbrains.rhizomedb.new
import fleet.api.FileAddress
import fleet.bundles.PluginSet
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.compose.theme.darkTheme
import fleet.compose.theme.lightTheme
import fleet.compose.theme.localTheme
import fleet.frontend.layout.WindowEntity
import fleet.kernel.plugins.PluginScope
import fleet.net.HttpClientApi
import fleet.settings.plugin.PluginInstalledState
import fleet.settings.plugin.PluginManagementContext
import fleet.settings.plugin.PluginsTab
import fleet.settings.plugin.PluginsTabCoroutineBlock
import fleet.settings.plugin.PluginsTabMainDetailBlock
import fleet.settings.plugin.RequiredState
import fleet.settings.plugin.localPluginsTabSearch
import fleet.settings.plugin.pluginDetailsView
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import noria.NoriaContext
import noria.StateCell
import noria.model.components.TextInputData

fun main() {
  val pluginsTab = change { new(WindowEntity()); new(PluginsTab()) }
  val workspaceRoot = change { new(SharedWorkspaceRootEntity(FileAddress(File("").absolutePath))) }
  val pluginScope = PluginScope(CoroutineScope(SupervisorJob() + Dispatchers.Default))
  val search = StateCell(TextInputData(""))
  val queryFlow = snapshotFlow { search.value.text }.stateIn(pluginScope, SharingStarted.Eagerly, "")
  pluginScope.launch(HttpClientApi(HttpClient(CIO))) {
    PluginsTabCoroutineBlock(pluginsTab, queryFlow, pluginScope.installedVersions, pluginScope).run()
  }
  application {
    Window(onCloseRequest = ::exitApplication, title = "Plugins") {
      val theme = if (isSystemInDarkTheme()) darkTheme else lightTheme
      CompositionLocalProvider(localTheme provides theme, localPluginScope provides pluginScope, localPluginsTabSearch provides search) {
        Box(Modifier.fillMaxSize().background(theme.background)) {
          PluginsTabMainDetailBlock(search)(NoriaContext(currentComposer)) { context ->
            context.emit {
              Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                for (plugin in pluginsTab.plugins) key(plugin.pluginName) {
                  val version = pluginScope.installedVersions.value[plugin.pluginName]
                  val inWorkspace = plugin.pluginName in pluginScope.workspacePlugins.value[workspaceRoot.dirAddress].orEmpty()
                  val installed = when {
                    version != null && inWorkspace -> PluginInstalledState.GLOBAL_AND_WORKSPACE
                    version != null -> PluginInstalledState.GLOBAL
                    inWorkspace -> PluginInstalledState.WORKSPACE
                    else -> PluginInstalledState.FROM_MARKETPLACE
                  }
                  context.pluginDetailsView(plugin, version, workspaceRoot, installed, PluginManagementContext(PluginSet(emptySet())),
                                            if (inWorkspace) RequiredState.EXPLICITLY else RequiredState.NOT_REQUESTED, false)
                }
              }
            }
          }
        }
      }
    }
  }
}
