// Stand-in for the host UI framework's header layout and link.
package noria.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import noria.NoriaContext

fun NoriaContext.HeaderLayout(header: (NoriaContext) -> Unit, content: (NoriaContext) -> Unit) = emit {
  Column {
    header(this@HeaderLayout)
    Box(Modifier.fillMaxSize()) { content(this@HeaderLayout) }
  }
}

@Composable
fun Link(text: String, onClick: () -> Unit) =
  BasicText(text, Modifier.clickable(onClick = onClick), TextStyle(Color(0xFF3D8BF2), textDecoration = TextDecoration.Underline))
