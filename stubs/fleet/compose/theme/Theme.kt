// Stand-in for the host's theme: a light and a dark one, read through a composition local.
package fleet.compose.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import fleet.compose.theme.keys.ThemeKey
import fleet.compose.theme.keys.ThemeKind
import noria.NoriaContext

class Theme(val kind: ThemeKind, val background: Color, val island: Color, val text: Color, val secondaryText: Color,
            val button: Color, val primaryButton: Color) {
  fun <T> get(key: ThemeKey<T>): T = key.read(this)
}

val lightTheme = Theme(ThemeKind.Light, Color.White, Color(0xFFF2F3F5), Color(0xFF1E1F22), Color(0xFF6C707E),
                       Color(0xFFDFE1E5), Color(0xFF3574F0))
val darkTheme = Theme(ThemeKind.Dark, Color(0xFF1E1F22), Color(0xFF2B2D30), Color(0xFFDFE1E5), Color(0xFF8C909A),
                      Color(0xFF43454A), Color(0xFF3574F0))

val localTheme = staticCompositionLocalOf { lightTheme }

fun NoriaContext.getTheme(): Theme = getCurrent(localTheme)
