/*
 * Draws the plugins tab search field bound to the shared text input cell, padded 12 dp on each
 * side, 20 dp above and 14 dp below.
 */
package fleet.settings.plugin

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import noria.NoriaContext
import noria.StateCell
import noria.model.components.TextInputData

internal class PluginsTabSearchHeaderBlock(
    private val textInputState: StateCell<TextInputData>
) : (NoriaContext) -> Unit {
    override fun invoke(headerLayout: NoriaContext) {
        headerLayout.SearchField(textInputState, Modifier.padding(start = 12.dp, top = 20.dp, end = 12.dp, bottom = 14.dp))
    }
}
