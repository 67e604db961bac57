// Stand-in for the host's UI framework: a context that carries the Composer, so that builders emit Compose content in place.
package noria

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocal
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import fleet.frontend.actions.ActionContext

class NoriaContext(val composer: Composer) {
  val noriaState: NoriaState? = NoriaState(composer)
  val actionContext = ActionContext()

  @Suppress("UNCHECKED_CAST")
  fun emit(content: @Composable () -> Unit) = (content as (Composer, Int) -> Unit)(composer, 0)

  @OptIn(InternalComposeApi::class)
  fun <T> getCurrent(key: CompositionLocal<T>): T = composer.consume(key)
}

class NoriaState(val composer: Composer)

class StateCell<T>(initial: T) {
  var value by mutableStateOf(initial)
}
