// Stand-in for the host frontend's composition local of the plugin scope.
package fleet.frontend

import androidx.compose.runtime.staticCompositionLocalOf
import fleet.kernel.plugins.PluginScope

val localPluginScope = staticCompositionLocalOf<PluginScope> { error("no PluginScope provided") }
