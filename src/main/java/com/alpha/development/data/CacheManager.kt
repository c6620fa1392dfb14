/*
 * Persists work assignments, announcements and office settings as Gson JSON strings in one private
 * SharedPreferences file, alongside a single shared last-update timestamp. Each save serializes
 * its value, writes it under its own key and then refreshes that timestamp, so saving any one kind
 * makes isCacheValid treat the whole cache as fresh. Loads return an empty list or null when
 * nothing is stored, and clearCache wipes every key including the timestamp.
 */
package com.alpha.development.data

import android.content.Context
import android.content.SharedPreferences
import com.alpha.development.data.model.Announcement
import com.alpha.development.data.model.Office
import com.alpha.development.data.model.WorkAssignment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class CacheManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "attendx_cache", Context.MODE_PRIVATE
    )
    private val gson = Gson()
    
    companion object {
        private const val KEY_WORK_ASSIGNMENTS = "work_assignments"
        private const val KEY_ANNOUNCEMENTS = "announcements"
        private const val KEY_OFFICE_SETTINGS = "office_settings"
        private const val KEY_CACHE_TIMESTAMP = "cache_timestamp"
    }
    
    /**
     * Save work assignments to cache
     */
    fun saveWorkAssignments(assignments: List<WorkAssignment>) {
        val json = gson.toJson(assignments)
        prefs.edit().putString(KEY_WORK_ASSIGNMENTS, json).apply()
        // The timestamp is written in its own apply after the data write and covers all three
        // keys, not just this one.
        updateTimestamp()
    }
    
    /**
     * Load work assignments from cache
     */
    fun loadWorkAssignments(): List<WorkAssignment> {
        val json = prefs.getString(KEY_WORK_ASSIGNMENTS, null) ?: return emptyList()
        // The TypeToken keeps the List element type that erasure would drop, so Gson builds
        // WorkAssignment objects rather than generic maps.
        val type = object : TypeToken<List<WorkAssignment>>() {}.type
        return gson.fromJson(json, type) ?: emptyList()
    }
    
    /**
     * Save announcements to cache
     */
    fun saveAnnouncements(announcements: List<Announcement>) {
        val json = gson.toJson(announcements)
        prefs.edit().putString(KEY_ANNOUNCEMENTS, json).apply()
        updateTimestamp()
    }
    
    /**
     * Load announcements from cache
     */
    fun loadAnnouncements(): List<Announcement> {
        val json = prefs.getString(KEY_ANNOUNCEMENTS, null) ?: return emptyList()
        val type = object : TypeToken<List<Announcement>>() {}.type
        return gson.fromJson(json, type) ?: emptyList()
    }
    
    /**
     * Save office settings to cache
     */
    fun saveOfficeSettings(office: Office) {
        val json = gson.toJson(office)
        prefs.edit().putString(KEY_OFFICE_SETTINGS, json).apply()
        updateTimestamp()
    }
    
    /**
     * Load office settings from cache
     */
    fun loadOfficeSettings(): Office? {
        val json = prefs.getString(KEY_OFFICE_SETTINGS, null) ?: return null
        return gson.fromJson(json, Office::class.java)
    }
    
    /**
     * Update cache timestamp
     */
    private fun updateTimestamp() {
        prefs.edit().putLong(KEY_CACHE_TIMESTAMP, System.currentTimeMillis()).apply()
    }
    
    /**
     * Get cache timestamp (last update time)
     */
    fun getCacheTimestamp(): Long {
        // Returns 0 when nothing has been saved yet or after clearCache.
        return prefs.getLong(KEY_CACHE_TIMESTAMP, 0)
    }
    
    /**
     * Clear all cache
     */
    fun clearCache() {
        prefs.edit().clear().apply()
    }
    
    /**
     * Check if cache is valid (not older than 24 hours)
     */
    fun isCacheValid(): Boolean {
        val timestamp = getCacheTimestamp()
        val now = System.currentTimeMillis()
        val cacheAge = now - timestamp
        // 86,400,000 ms fits in an Int and is compared against the Long age.
        val oneDayMillis = 24 * 60 * 60 * 1000
        // With the default timestamp of 0, the age equals the current epoch millis, far beyond a
        // day, so an empty cache is invalid. A save made 23 h ago gives true, and one made 25 h
        // ago gives false.
        return cacheAge < oneDayMillis
    }
}
