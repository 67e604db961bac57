// Stand-in for the host window manager's browser call: the desktop's browser where it has one, else the URL is printed.
package noria.windowManagement.extensions

import java.awt.Desktop
import java.net.URI
import noria.windowManagement.WindowManager

fun WindowManager.openUrl(url: String) {
  if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) Desktop.getDesktop().browse(URI(url))
  else println("Open $url")
}
