// Stand-in for the host's entity database: entities live in one snapshot list, so views that read them recompose.
package com.jetbrains.rhizomedb

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.Snapshot

val db = mutableStateListOf<Entity>()

abstract class Entity {
  fun delete() {
    db.remove(this)
  }
}

class Attribute<E : Entity, V>(val type: Class<E>, val read: (E) -> V)

fun <E : Entity, V> Attribute<E, V>.entities(value: V): List<E> = db.filterIsInstance(type).filter { read(it) == value }

fun <E : Entity, V> Attribute<E, V>.entityOnNonUniqueAttribute(value: V): E? = entities(value).firstOrNull()

fun <E : Entity> new(entity: E): E = entity.also { db.add(it) }

fun <T> change(body: () -> T): T = synchronized(db) { Snapshot.withMutableSnapshot(body) }
