// Stand-in for the host frontend's copy menu: Compose desktop's selection container already offers Copy.
package fleet.frontend.ui.components

import androidx.compose.ui.Modifier

fun Modifier.copySelectedTextMenu(): Modifier = this
