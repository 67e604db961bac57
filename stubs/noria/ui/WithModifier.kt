// Stand-in for the host UI framework's modifier builder.
package noria.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.ui.Modifier
import noria.NoriaContext

fun NoriaContext.withModifier(modifier: Modifier, content: (NoriaContext) -> Unit) =
  emit { Box(modifier) { content(this@withModifier) } }
