/*
 * Builds the detail panel for one plugin in the plugins settings, as a Compose tree in the Noria
 * UI. pluginDetailsView looks up the plugin's first PluginUpdate entity and its PluginUpdateInfo
 * in the entity database and picks an icon set from the theme kind. It passes them to header,
 * which shows the name, versions, rating, author, links, size and tags. When both an installed
 * state and a management context are given, buttons shows the global and workspace actions, or a
 * progress bar while a management action for the plugin is running. The view ends with a
 * selectable description.
 */
package fleet.settings.plugin

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entityOnNonUniqueAttribute

import fleet.api.FileAddress
import fleet.bundles.PluginName
import fleet.bundles.PluginSet
import fleet.bundles.PluginVersion
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.compose.theme.getTheme
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.PrimaryButton
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.progressIndicators.ProgressBarIndeterminate
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.keys.ThemeKind
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.frontend.localPluginScope
import fleet.frontend.actions.windowManager
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.ui.components.copySelectedTextMenu
import fleet.settings.plugin.marketplace.PluginIconTheme
import fleet.util.formatFileSize

import java.nio.file.Path

import noria.NoriaContext
import noria.impl.enterScope
import noria.impl.exitScope
import noria.model.components.TextInputData
import noria.ui.withModifier
import noria.ui.components.Link
import noria.ui.core.markTestSubtree
import noria.ui.text.selection.NoriaSelectionContainer
import noria.windowManagement.extensions.openUrl

/**
 * Data from the latest update, when present, wins over basicPluginInfo for both the description
 * and the presentable name shown in the header.
 */
@Composable
internal fun NoriaContext.pluginDetailsView(
  basicPluginInfo: BasicPluginInfo,
  currentVersion: PluginVersion? = null,
  workspaceRoot: SharedWorkspaceRootEntity?,
  installed: PluginInstalledState?,
  managementContext: PluginManagementContext?,
  requiredByWorkspace: RequiredState,
  frontendOnly: Boolean
) {
  // The whole view is marked as a test subtree tagged with the plugin's display name, not with its
  // PluginName.
  markTestSubtree(basicPluginInfo.name) {
    // If several PluginUpdate entities point at this plugin, only the first one found is used.
    // With none, lastUpdate is null, and the header omits the update version and the download
    // size.
    val lastUpdate = PluginUpdate.pluginAttr.entities(basicPluginInfo.pluginName).firstOrNull()
    // The let skips the lookup when there is no update, so lastUpdateInfo is null too and the
    // fallbacks to basicPluginInfo apply.
    val lastUpdateInfo = lastUpdate?.let { PluginUpdateInfo.pluginUpdateAttr.entityOnNonUniqueAttribute(it) }
    val theme = getTheme()
    // The when is an expression with no else branch, so every ThemeKind value needs its own icon
    // theme here. Light maps to DEFAULT and Dark to DARCULA.
    val pluginTheme = when(theme.get(ThemeKeys.themeKind)) {
      ThemeKind.Light -> PluginIconTheme.DEFAULT
      ThemeKind.Dark -> PluginIconTheme.DARCULA
    }
    // The icon may be null. The header then gets a null path through icon?.path.
    val icon = findPluginIcon(basicPluginInfo.pluginName, pluginTheme)

    // The window is read during composition and captured by the button click lambdas, which run
    // later.
    val window = lastFocusedWindow()
    Column(modifier = Modifier.padding(start = 20.dp)) {
      header(icon?.path, basicPluginInfo, currentVersion, lastUpdate, lastUpdateInfo)
      // Both values must be non-null. Without them no action buttons are drawn, only the header
      // and the description.
      if (installed != null && managementContext != null) {
        Spacer(Modifier.height(12.dp))
        buttons(basicPluginInfo.pluginName,
                basicPluginInfo.name,
                workspaceRoot,
                installed,
                managementContext.trustedPlugins,
                requiredByWorkspace,
                frontendOnly,
                window)
      }
      Spacer(modifier = Modifier.height(16.dp))
      Row {
        NoriaSelectionContainer {
          // Fallback chain: update description, then basic description, then a fixed text. With a
          // null update description and a basic description "X", "X" is shown. With both null,
          // "Description not found" is shown.
          val text = lastUpdateInfo?.description ?: basicPluginInfo.description ?: "Description not found"
          UiText(text = text,
                 fontStyle = TextStyleKeys.defaultMultiline,
                 paragraphStyle = NoriaParagraphStyle.multiline,
                 modifier = Modifier
                   .padding(end = 20.dp)
                   .widthIn(max = 520.dp)
                   .copySelectedTextMenu())
        }
      }
    }
  }
}

@Composable
private fun NoriaContext.buttons(
  pluginName: PluginName,
  presentableName: String,
  workspaceRoot: SharedWorkspaceRootEntity?,
  installed: PluginInstalledState,
  trustedPlugins: PluginSet,
  requiredByWorkspace: RequiredState,
  frontendOnly: Boolean,
  window: WindowEntity
) {
  // The plugin scope and the workspace address are resolved once here, so every click lambda below
  // captures the same values.
  val pluginScope = getCurrent(localPluginScope)
  // A null workspace root gives a null address, which hides all workspace controls further down.
  val workspaceFile: FileAddress? = workspaceRoot?.dirAddress
  // Any in-progress management entity with this plugin name replaces all buttons with an
  // indeterminate bar. No second action can be started from this view until those entities are
  // gone.
  PluginsManagementActionProgress.nameAttr.entities(pluginName).let { pluginsToChange ->
    if (pluginsToChange.isNotEmpty()) {
      Box(contentAlignment = Alignment.Center) {
        withModifier(Modifier.widthIn(max = 250.dp)) {
          ProgressBarIndeterminate()
        }
      }
    } else {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // WORKSPACE, UNINSTALLED and FROM_MARKETPLACE offer Add Globally. Every other state, such
        // as GLOBAL or GLOBAL_AND_WORKSPACE, offers Remove.
        if (installed in setOf(PluginInstalledState.WORKSPACE, PluginInstalledState.UNINSTALLED, PluginInstalledState.FROM_MARKETPLACE)) {
          PrimaryButton(text = "Add Globally",
                        onClick = {
                          addGloballyAction(pluginScope,
                                            workspaceFile,
                                            pluginName,
                                            installed,
                                            trustedPlugins,
                                            frontendOnly,
                                            window)
                        })
        } else {
          PrimaryButton(text = "Remove",
                        onClick = {
                          removeAction(pluginScope,
                                       workspaceFile,
                                       pluginName,
                                       presentableName,
                                       installed,
                                       trustedPlugins,
                                       frontendOnly,
                                       window)
                        })
        }
        // Workspace controls appear only when a workspace exists and the view is not
        // frontend-only.
        if (workspaceFile != null && !frontendOnly) {
          Spacer(modifier = Modifier.width(12.dp))

          when (requiredByWorkspace) {
            // Both label variants call the same removeFromWorkspaceAction. For GLOBAL or
            // GLOBAL_AND_WORKSPACE the label speaks only of the requirement. For other states it
            // speaks of removal from the workspace.
            RequiredState.EXPLICITLY -> {
              Button(text =
                       when (installed) {
                         PluginInstalledState.GLOBAL,
                         PluginInstalledState.GLOBAL_AND_WORKSPACE -> "Remove from Required for Workspace"
                         else -> "Remove from Workspace"
                       },
                     onClick = {
                       removeFromWorkspaceAction(pluginScope,
                                                 workspaceFile,
                                                 pluginName,
                                                 installed,
                                                 trustedPlugins,
                                                 presentableName,
                                                 window)
                     })
            }
            // An implicit requirement comes with no button, so it cannot be dropped from this
            // view.
            RequiredState.IMPLICITLY -> {
              secondaryUiText("Required implicitly by another plugin")
            }
            // addToWorkspaceAction takes pluginName before workspaceFile, unlike the other actions
            // here, so keep that order when editing the call.
            RequiredState.NOT_REQUESTED -> {
              Button(text =
                       when (installed) {
                         PluginInstalledState.GLOBAL,
                         PluginInstalledState.GLOBAL_AND_WORKSPACE -> "Mark as Required for Workspace"
                         else -> "Add to Workspace"
                       },
                     onClick = {
                       addToWorkspaceAction(pluginScope,
                                            pluginName,
                                            workspaceFile,
                                            installed,
                                            trustedPlugins)
                     })
            }
          }
        }
      }
    }
  }
}

/**
 * Lays out a row with the large icon on the left and, on the right, the name above a single line
 * of optional metadata items, each followed by a spacer.
 */
@Composable
private fun NoriaContext.header(iconPath: Path?,
                                basicPluginInfo: BasicPluginInfo,
                                currentVersion: PluginVersion?,
                                lastUpdate: PluginUpdate?,
                                lastUpdateInfo: PluginUpdateInfo?) {
  Row(modifier = Modifier.padding(top = 24.dp)) {
    bigPluginIcon(iconPath)
    Spacer(Modifier.width(24.dp))
    Column {
      NoriaSelectionContainer {
        val presentableName = lastUpdateInfo?.presentableName ?: basicPluginInfo.name
        UiText(text = presentableName,
               fontStyle = TextStyleKeys.header1,
               modifier = Modifier
                 .padding(bottom = 8.dp)
                 .copySelectedTextMenu())
      }

      Row(verticalAlignment = Alignment.CenterVertically) {
        // This version comes from the update entity and is placed before the rating.
        // currentVersion is shown separately after the author, so two "v" labels can appear
        // together.
        if (lastUpdate != null) {
          secondaryUiText("v" + lastUpdate.version)
          Spacer(Modifier.width(12.dp))
        }

        basicPluginInfo.rating?.let { rating ->
          secondaryUiText("\u2606" + String.format("%.2f", rating))
          Spacer(Modifier.width(12.dp))
        }

        // The author is the only metadata item shown every time.
        secondaryUiText(basicPluginInfo.author)
        Spacer(Modifier.width(12.dp))
        currentVersion?.let {
          secondaryUiText(
            "v" + it.presentableText
          )
          Spacer(Modifier.width(12.dp))
        }

        // The link is drawn only when a documentation URL exists. Clicking it opens the URL
        // through the window manager of the current action context.
        basicPluginInfo.docUrl?.let {
          Link(text = "Documentation",
               onClick = { actionContext.windowManager.openUrl(it) })
          Spacer(Modifier.width(12.dp))
        }

        if (lastUpdate != null) {
          // The size comes from the update entity, so it is absent when there is no update.
          secondaryUiText(formatFileSize(lastUpdate.size))
          Spacer(Modifier.width(12.dp))
        }

        // The search state is read once, before the loop. Clicking a tag replaces the plugins tab
        // search value with a new TextInputData built from the tag text, so tag "git" puts "git"
        // in the search field.
        val searchState = getCurrent(localPluginsTabSearch)
        // A null tag list draws no tag buttons.
        basicPluginInfo.tags?.forEach {
          // each tag's controls live in their own scope keyed by the tag
          // enterScope and exitScope must bracket the Button and the Spacer together. If either
          // one is skipped or an exception escapes between them, the scope stack stays unbalanced.
          // Both calls are no-ops when noriaState is null.
          noriaState?.enterScope(it)
          Button(text = it,
                 onClick = {
                   searchState.value = TextInputData(it)
                 })
          Spacer(Modifier.width(8.dp))
          noriaState?.exitScope()
        }
      }
    }
  }
}
