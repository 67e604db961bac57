/*
 * Small composable pieces for the plugins tab: secondary-styled text, an 80 dp plugin icon, a
 * themed single-line search field bound to a StateCell, and a draw lambda that paints a toolbar
 * background under its content.
 */
package fleet.settings.plugin

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.loadSvgPainter
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.UiText
import fleet.compose.theme.getTheme
import fleet.compose.theme.keys.TextStyleKeys
import java.nio.file.Path
import kotlin.io.path.inputStream
import noria.NoriaContext
import noria.StateCell
import noria.model.components.TextInputData

@Composable
internal fun secondaryUiText(text: String) = UiText(text = text, fontStyle = TextStyleKeys.secondary)

@Composable
internal fun bigPluginIcon(path: Path?) {
  val modifier = Modifier.size(80.dp)
  // Without an icon file, a grey rounded box of the same size takes the icon's place.
  if (path == null) {
    Box(modifier.background(Color.Gray, RoundedCornerShape(12.dp)))
  }
  else {
    val density = LocalDensity.current
    // Because remember is keyed on path, the SVG file is read and parsed once per path, not on
    // every recomposition. use closes the stream after parsing, and the painter is built for the
    // current density.
    Image(remember(path) { path.inputStream().use { loadSvgPainter(it, density) } }, null, modifier)
  }
}

internal fun NoriaContext.SearchField(state: StateCell<TextInputData>, modifier: Modifier) = getTheme().let { theme ->
  emit {
    // Each edit stores a new TextInputData in the cell, which is how typed text reaches readers of
    // the cell. The "search" tag lets tests find the field, and because padding comes after
    // border, the space sits inside the outline.
    BasicTextField(state.value.text, { state.value = TextInputData(it) },
                   modifier.fillMaxWidth().testTag("search").border(1.dp, theme.secondaryText, RoundedCornerShape(4.dp))
                     .padding(8.dp),
                   singleLine = true, textStyle = theme.get(TextStyleKeys.defaultMultiline), cursorBrush = SolidColor(theme.text))
  }
}

/**
 * Fills the whole draw area with color before drawing the content, so the content stays on top.
 * Swapping the two calls would paint over it.
 */
internal fun PluginsTabToolbarBackground(color: Color): ContentDrawScope.() -> Unit = {
  drawRect(color)
  drawContent()
}
