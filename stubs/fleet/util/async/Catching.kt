// Stand-in for the host's catching: a Result that lets cancellation through.
package fleet.util.async

import kotlin.coroutines.cancellation.CancellationException

inline fun <T> catching(body: () -> T): Result<T> =
  try {
    Result.success(body())
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    Result.failure(e)
  }
