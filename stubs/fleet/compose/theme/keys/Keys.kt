// Stand-in for the host theme's keys.
package fleet.compose.theme.keys

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import fleet.compose.theme.Theme

enum class ThemeKind { Light, Dark }

class ThemeKey<T>(val read: (Theme) -> T)

object ThemeKeys {
  val islandBackground = ThemeKey { it.island }
  val themeKind = ThemeKey { it.kind }
}

object TextStyleKeys {
  val defaultMultiline = ThemeKey { TextStyle(it.text, 13.sp, lineHeight = 20.sp) }
  val header1 = ThemeKey { TextStyle(it.text, 22.sp, FontWeight.Bold) }
  val secondary = ThemeKey { TextStyle(it.secondaryText, 13.sp) }
}
