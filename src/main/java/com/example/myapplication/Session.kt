package com.example.myapplication

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One detection run; its id is the sessionId of its DetectionRecords.
 */
@Entity(tableName = "sessions")
data class Session(
    @PrimaryKey val id: Long,
    val startTime: Long
)
