/*
 * Holds recent usage events in memory, newest first, for the life of the process only. addEvent
 * prepends an event stamped with the current time, then trims the list; getEvents returns a
 * filtered slice; clear empties it.
 */
package com.OBRENEX.YSD.PDB.util

import com.OBRENEX.YSD.PDB.model.DeviceType
import com.OBRENEX.YSD.PDB.model.UsageHistory
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 内存中缓存最近的事件
 */
object UsageEventBuffer {
    private const val MAX_EVENTS = 500
    private val events = CopyOnWriteArrayList<UsageHistory>()

    fun addEvent(packageName: String, appName: String, deviceType: DeviceType, isBackground: Boolean) {
        val event = UsageHistory(
            packageName = packageName,
            appName = appName,
            deviceType = deviceType,
            timestamp = System.currentTimeMillis(),
            duration = 0,
            isBackground = isBackground
        )
        // Inserting at index 0 keeps the newest event first, so trimming from the end drops the
        // oldest. Each add or remove copies the backing array.
        events.add(0, event)
        // 限制最大数量
        while (events.size > MAX_EVENTS) {
            events.removeAt(events.lastIndex)
        }
    }

    fun getEvents(
        filterTypes: List<DeviceType>,
        limit: Int = 200
    ): List<UsageHistory> {
        return events
            .asSequence()
            .filter { it.deviceType in filterTypes }
            .take(limit)
            .toList()
    }

    fun clear() {
        events.clear()
    }
}
