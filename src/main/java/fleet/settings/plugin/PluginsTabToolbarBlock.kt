/*
 * Paints the plugins tab toolbar with the island background colour from the current theme behind
 * the wrapped content, using a draw-with-content modifier.
 */
package fleet.settings.plugin

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import fleet.compose.theme.getTheme
import fleet.compose.theme.keys.ThemeKeys
import noria.NoriaContext
import noria.ui.withModifier

internal class PluginsTabToolbarBlock(private val content: (NoriaContext) -> Unit) : (NoriaContext) -> Unit {
    override fun invoke(headerLayout: NoriaContext) {
        // The theme is read again on each invocation, so the colour tracks the theme in effect
        // when the context renders.
        val theme = headerLayout.getTheme()
        val toolBackgroundColor = theme.get(ThemeKeys.islandBackground)
        // The colour is captured in PluginsTabToolbarBackground as the draw callback, and content
        // is rendered under that modifier.
        headerLayout.withModifier(Modifier.drawWithContent(PluginsTabToolbarBackground(toolBackgroundColor)), content)
    }
}
