// Stand-in for the host kernel's entity-bound coroutine scope.
package fleet.kernel

import com.jetbrains.rhizomedb.Entity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun withEntities(vararg entities: Entity, body: suspend CoroutineScope.() -> Unit) = coroutineScope { body() }
