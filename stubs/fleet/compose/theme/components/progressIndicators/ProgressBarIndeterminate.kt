// Stand-in for the host theme's progress bar: a plain bar in the primary colour.
package fleet.compose.theme.components.progressIndicators

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fleet.compose.theme.getTheme
import noria.NoriaContext

fun NoriaContext.ProgressBarIndeterminate() = getTheme().primaryButton.let {
  emit { Box(Modifier.testTag("progress").fillMaxWidth().height(4.dp).background(it)) }
}
