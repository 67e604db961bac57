// Stand-in for the host's catching: a Result that lets cancellation through.
package fleet.util.async

import kotlin.coroutines.cancellation.CancellationException

inline fun <T> catching(body: () -> T): Result<T> = runCatching(body).onFailure { if (it is CancellationException) throw it }
