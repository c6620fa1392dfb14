/*
 * Holds recent chat messages per group in memory behind synchronized methods, so different threads
 * see consistent lists. Each group keeps at most eight messages, get returns a snapshot copy, and
 * clear forgets the group.
 */
package com.alpha.development.util

object ChatNotificationStore {

    private const val MAX_PER_GROUP = 8

    private val byGroup = HashMap<String, MutableList<Msg>>()

    @Synchronized
    fun add(groupId: String, sender: String, text: String, time: Long) {

        val list = byGroup.getOrPut(groupId) { mutableListOf() }

        list.add(Msg(sender, text, time))

        // Keep only last messages
        while (list.size > MAX_PER_GROUP) {
            // Messages are appended in arrival order, so index 0 is the oldest, and a ninth add
            // drops it.
            list.removeAt(0)
        }
    }

    @Synchronized
    fun get(groupId: String): List<Msg> {
        return byGroup[groupId]?.toList() ?: emptyList()
    }

    @Synchronized
    fun clear(groupId: String) {
        byGroup.remove(groupId)
    }

    data class Msg(
        val sender: String,
        val text: String,
        val time: Long
    )
}
