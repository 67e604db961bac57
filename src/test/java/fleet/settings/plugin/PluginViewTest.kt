/*
 * Compose UI tests of the plugin details view and the search header block. The database entities
 * and the plugin scope outlive the compositions. Between steps, each test changes the installed
 * and required states, the stored updates or the progress entities, then checks the texts, tags
 * and scope maps that result.
 */
package fleet.settings.plugin

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.jetbrains.rhizomedb.change
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.new
import fleet.api.FileAddress
import fleet.bundles.PluginName
import fleet.bundles.PluginSet
import fleet.bundles.PluginVersion
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.compose.theme.lightTheme
import fleet.frontend.layout.WindowEntity
import fleet.frontend.localPluginScope
import fleet.kernel.plugins.PluginScope
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.GlobalScope
import noria.NoriaContext
import noria.StateCell
import noria.model.components.TextInputData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class PluginViewTest {
  @get:Rule
  val rule = createComposeRule()
  private val name = PluginName("test.plugin")
  /**
   * Actions launched by the view run on GlobalScope, not in the test's coroutine.
   */
  private val scope = PluginScope(GlobalScope)
  private val search = StateCell(TextInputData(""))
  /**
   * change returns the workspace root, since its block ends with that entity. Its "/work" address
   * keys workspacePlugins.
   */
  private val root = change { new(WindowEntity()); new(SharedWorkspaceRootEntity(FileAddress("/work"))) }
  private val states = StateCell(PluginInstalledState.FROM_MARKETPLACE to RequiredState.NOT_REQUESTED)

  /**
   * Provides the plugin scope and search state through composition locals, and passes no installed
   * version and an empty trusted set. The states cell supplies the installed and required values.
   */
  private fun show() = rule.setContent {
    CompositionLocalProvider(localPluginScope provides scope, localPluginsTabSearch provides search) {
      NoriaContext(currentComposer).pluginDetailsView(
        BasicPluginInfo(name, "Basic", "Basic description", 4.5, "Vendor", "http://docs", listOf("Tag")), null, root,
        states.value.first, PluginManagementContext(PluginSet(emptySet())), states.value.second, false)
    }
  }

  private fun click(text: String, done: () -> Boolean) {
    rule.onNodeWithText(text).performClick()
    // Also waits until no progress entity is left for the plugin, meaning managePlugin's coroutine
    // has finished, so the next step starts from a settled state.
    rule.waitUntil { done() && PluginsManagementActionProgress.nameAttr.entities(name).isEmpty() }
  }

  /**
   * orEmpty covers a root with no plugin set stored yet.
   */
  private fun inWorkspace() = name in scope.workspacePlugins.value[root.dirAddress].orEmpty()

  @Test
  fun detailsTagsAndLink() {
    // The update and its info are stored in one change, with the update created inside the info's
    // constructor.
    change { new(PluginUpdateInfo(new(PluginUpdate(name, "1.2", 2048)), "Presentable", "Update description")) }
    show()
    // The expected texts include the update version 1.2 shown as v1.2, the rating 4.5 shown with
    // two decimals, and 2048 bytes shown as 2.0 KB.
    for (text in listOf("Presentable", "Update description", "v1.2", "\u26064.50", "Vendor", "2.0 KB")) rule.onNodeWithText(text).assertExists()
    rule.onNodeWithText("Tag").performClick()
    // Clicking a tag copies its text into the search state.
    assertEquals("Tag", search.value.text)
    // Standard output is captured because the Documentation button's link is checked in printed
    // output.
    val out = ByteArrayOutputStream().also { System.setOut(PrintStream(it)) }
    rule.onNodeWithText("Documentation").performClick()
    assertTrue(out.toString().contains("http://docs"))
  }

  @Test
  fun buttonsAndActions() {
    // Add Globally takes its version from this stored update. Without it, the action changes
    // nothing and the wait would time out.
    change { new(PluginUpdate(name, "1.2", 2048)) }
    show()
    click("Add Globally") { scope.installedVersions.value[name] == PluginVersion("1.2") }
    click("Add to Workspace") { inWorkspace() }
    // With the plugin now both global and explicitly required in the workspace, the remove buttons
    // are expected.
    states.value = PluginInstalledState.GLOBAL_AND_WORKSPACE to RequiredState.EXPLICITLY
    click("Remove from Required for Workspace") { !inWorkspace() }
    click("Remove") { name !in scope.installedVersions.value }
    states.value = PluginInstalledState.WORKSPACE to RequiredState.IMPLICITLY
    rule.onNodeWithText("Required implicitly by another plugin").assertExists()
    // A progress entity alone should make the view show the "progress" bar and hide Add Globally.
    change { new(PluginsManagementActionProgress(name)) }
    rule.onNodeWithTag("progress").assertExists()
    rule.onNodeWithText("Add Globally").assertDoesNotExist()
  }

  @Test
  fun searchHeaderAboveContent() {
    // PluginsTabMainDetailBlock(search) returns a function that takes the context and the content
    // to show below the header.
    rule.setContent { PluginsTabMainDetailBlock(search)(NoriaContext(currentComposer)) { it.emit { BasicText("content") } } }
    rule.onNodeWithTag("search").performTextInput("rust")
    assertEquals("rust", search.value.text)
    val content = rule.onNodeWithText("content")
    // The search field must end at or above the content's top edge.
    assertTrue(rule.onNodeWithTag("search").getUnclippedBoundsInRoot().bottom <= content.getUnclippedBoundsInRoot().top)
    // No theme is provided here, so localTheme falls back to lightTheme. The content's top-left
    // pixel should be its island colour.
    assertEquals(lightTheme.island, content.captureToImage().toPixelMap()[0, 0])
  }
}
