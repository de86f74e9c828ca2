/*
 * Creates OwnedLock instances, unlocked unless asked otherwise, and exposes two named LockSymbol
 * markers as read-only properties.
 */
package app.lock

import symbols.LockSymbol

private val noOwner = LockSymbol("NO_OWNER")
private val alreadyLockedByOwner = LockSymbol("ALREADY_LOCKED_BY_OWNER")

fun create(locked: Boolean = false): Lock = OwnedLock(locked=locked)

val NO_OWNER: LockSymbol get() = noOwner
val ALREADY_LOCKED_BY_OWNER: LockSymbol get() = alreadyLockedByOwner
