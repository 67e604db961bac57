/*
 * Lays out the plugins tab's main detail area as a header layout, with the search field as the
 * header and the caller's content inside the toolbar background wrapper.
 */
package fleet.settings.plugin

import noria.NoriaContext
import noria.StateCell
import noria.model.components.TextInputData
import noria.ui.components.HeaderLayout

internal class PluginsTabMainDetailBlock(
    private val textInputState: StateCell<TextInputData>
) : (NoriaContext, (NoriaContext) -> Unit) -> Unit {
    /**
     * Invoked with a context and a content lambda; content is not drawn here but passed to
     * PluginsTabToolbarBlock, which renders it.
     */
    override fun invoke(mainDetail: NoriaContext, content: (NoriaContext) -> Unit) {
        mainDetail.HeaderLayout(
            header = PluginsTabSearchHeaderBlock(textInputState),
            content = PluginsTabToolbarBlock(content),
        )
    }
}
