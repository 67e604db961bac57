// Stand-in for the host's logger, over java.util.logging.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger

class KLogger(private val logger: Logger) {
  val isDebugEnabled get() = logger.isLoggable(Level.FINE)
  val isWarnEnabled get() = logger.isLoggable(Level.WARNING)
  val isErrorEnabled get() = logger.isLoggable(Level.SEVERE)

  fun debug(message: String) = logger.fine(message)
  fun warn(t: Throwable, message: String) = logger.log(Level.WARNING, message, t)
  fun error(message: String) = logger.severe(message)
}

inline fun <reified T> logger() = KLogger(Logger.getLogger(T::class.java.name))
