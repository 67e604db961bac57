// Stand-in for the host frontend's action context.
package fleet.frontend.actions

import noria.windowManagement.WindowManager

class ActionContext

val ActionContext.windowManager: WindowManager get() = WindowManager
