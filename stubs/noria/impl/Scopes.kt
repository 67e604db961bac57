// Stand-in for the host UI framework's keyed scopes: a movable group, as Compose's key() makes.
package noria.impl

import noria.NoriaState

fun NoriaState.enterScope(key: Any) = composer.startMovableGroup(key.hashCode(), key)

fun NoriaState.exitScope() = composer.endMovableGroup()
