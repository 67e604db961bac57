// Stand-in for the host UI framework's selectable text area.
package noria.ui.text.selection

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable

@Composable
fun NoriaSelectionContainer(content: @Composable () -> Unit) = SelectionContainer(content = content)
