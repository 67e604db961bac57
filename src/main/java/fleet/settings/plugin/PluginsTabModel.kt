/*
 * Entity and value types shared by the plugin loaders, actions and views. PluginsTab keeps its
 * plugin list and reviews in Compose state, so composables that read them recompose when a loader
 * assigns new values. The companion Attributes name the key by which entities of each type are
 * looked up with entities or entityOnNonUniqueAttribute.
 */
package fleet.settings.plugin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.entityOnNonUniqueAttribute
import fleet.bundles.PluginName
import fleet.bundles.PluginSet
import fleet.settings.plugin.marketplace.PluginIconTheme
import fleet.settings.plugin.marketplace.PluginReview
import java.nio.file.Path
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.serialization.Serializable
import noria.StateCell
import noria.model.components.TextInputData

class PluginsTab : Entity() {
  /**
   * Order is set by loadPlugins, with installed plugins first.
   */
  var plugins by mutableStateOf(listOf<BasicPluginInfo>())
  /**
   * Each update puts into the persistent map and assigns the new map, and that assignment is what
   * the state notices.
   */
  var reviews by mutableStateOf(persistentMapOf<PluginName, List<PluginReview>>())
}

data class BasicPluginInfo(val pluginName: PluginName, val name: String, val description: String?, val rating: Double?,
                           val author: String, val docUrl: String?, val tags: List<String>?)

enum class PluginInstalledState { GLOBAL, WORKSPACE, GLOBAL_AND_WORKSPACE, FROM_MARKETPLACE, UNINSTALLED }

enum class RequiredState { EXPLICITLY, IMPLICITLY, NOT_REQUESTED }

class PluginManagementContext(val trustedPlugins: PluginSet)

/**
 * Serializable so GraphQL update responses decode straight into these entities. The fields match
 * the selection "plugin version size" in GraphqlQueries.updates.
 */
@Serializable
class PluginUpdate(val plugin: PluginName, val version: String, val size: Long) : Entity() {
  companion object {
    /**
     * Keyed by plugin name. loadLastUpdates and addGloballyAction find updates through it.
     */
    val pluginAttr = Attribute(PluginUpdate::class.java) { it.plugin }
  }
}

class PluginUpdateInfo(val update: PluginUpdate, val presentableName: String, val description: String?) : Entity() {
  companion object {
    /**
     * Keyed by the PluginUpdate entity itself, not by plugin name.
     */
    val pluginUpdateAttr = Attribute(PluginUpdateInfo::class.java) { it.update }
  }
}

class PluginsManagementActionProgress(val name: PluginName) : Entity() {
  companion object {
    /**
     * Overlapping actions on one plugin each add their own entity, so several may exist for the
     * same name.
     */
    val nameAttr = Attribute(PluginsManagementActionProgress::class.java) { it.name }
  }
}

class PluginIcon(val name: PluginName, val theme: PluginIconTheme, val path: Path) : Entity() {
  companion object {
    val nameAndThemeAttr = Attribute(PluginIcon::class.java) { it.name to it.theme }
  }
}

/**
 * Null means the icon for this name and theme has not been stored yet, which loadIcons uses to
 * skip downloads.
 */
fun findPluginIcon(name: PluginName, theme: PluginIconTheme) = PluginIcon.nameAndThemeAttr.entityOnNonUniqueAttribute(name to theme)

/**
 * With no default, reading this local without a provider fails with the given message.
 */
val localPluginsTabSearch = staticCompositionLocalOf<StateCell<TextInputData>> { error("no search state provided") }
