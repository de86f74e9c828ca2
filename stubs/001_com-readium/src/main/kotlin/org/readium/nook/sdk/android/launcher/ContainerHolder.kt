/*
 * Maps native pointers to open containers in one shared, synchronized map.
 */
package org.readium.nook.sdk.android.launcher

import org.readium.nook.sdk.android.Container

/** Stand-in for the SDK launcher's registry of open containers, by their native pointer. */
class ContainerHolder private constructor() {
    private val containers = HashMap<Long, Container>()

    fun put(nativePtr: Long, container: Container) = synchronized(containers) { containers[nativePtr] = container }
    fun get(nativePtr: Long): Container? = synchronized(containers) { containers[nativePtr] }
    fun remove(nativePtr: Long): Container? = synchronized(containers) { containers.remove(nativePtr) }

    companion object {
        private val instance = ContainerHolder()

        @JvmStatic
        fun getInstance(): ContainerHolder = instance
    }
}
