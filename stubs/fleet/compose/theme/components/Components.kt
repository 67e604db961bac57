// Stand-in for the host theme's text and buttons.
package fleet.compose.theme.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import fleet.compose.theme.keys.ThemeKey
import fleet.compose.theme.localTheme
import fleet.compose.theme.text.NoriaParagraphStyle

@Composable
fun UiText(text: String, fontStyle: ThemeKey<TextStyle>, paragraphStyle: NoriaParagraphStyle = NoriaParagraphStyle.oneLine,
           modifier: Modifier = Modifier) =
  BasicText(text, modifier, localTheme.current.get(fontStyle), maxLines = paragraphStyle.maxLines)

@Composable
fun Button(text: String, onClick: () -> Unit) = localTheme.current.let { ThemedButton(text, onClick, it.button, it.text) }

@Composable
fun PrimaryButton(text: String, onClick: () -> Unit) = ThemedButton(text, onClick, localTheme.current.primaryButton, Color.White)

@Composable
private fun ThemedButton(text: String, onClick: () -> Unit, background: Color, color: Color) =
  BasicText(text, Modifier.clip(RoundedCornerShape(4.dp)).background(background).clickable(onClick = onClick)
    .padding(horizontal = 14.dp, vertical = 6.dp), TextStyle(color))
