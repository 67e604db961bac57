// Stand-in for the host's window manager.
package noria.windowManagement

object WindowManager
