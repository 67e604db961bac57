// Stand-in for the host frontend's window entity.
package fleet.frontend.layout

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.db

class WindowEntity : Entity()

fun lastFocusedWindow(): WindowEntity = db.filterIsInstance<WindowEntity>().last()
