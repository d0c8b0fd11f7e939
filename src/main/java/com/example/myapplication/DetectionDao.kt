/*
 * Room data access for detection records, sessions, mileage reference points and temporary mapping
 * points. Records are grouped by sessionId, and reference points are keyed by line name plus
 * direction. Rows with sourceType 'anchor_point' are treated as fixed: the per-line deletes skip
 * them, and the anchor queries read only them. overwriteMileageLibrary combines the per-line
 * delete with a batch insert in one transaction, and the calibration updates mark records ANCHORED
 * and reset isTimeCalibrated.
 */
package com.example.myapplication

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/**
 * An abstract class rather than an interface, so overwriteMileageLibrary can have a body while
 * Room generates the abstract members.
 */
@Dao
abstract class DetectionDao {

    /**
     * Default conflict strategy aborts, so one duplicate key fails the whole batch.
     */
    @Insert
    abstract suspend fun insertAll(records: List<DetectionRecord>)

    /**
     * REPLACE means saving a session whose key already exists overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertSession(session: Session)

    @Query("SELECT * FROM detection_records WHERE sessionId = :sessionId ORDER BY timestamp ASC")
    abstract suspend fun getRecordsBySession(sessionId: Long): List<DetectionRecord>

    /**
     * Same ordering as getRecordsBySession. For example, limit 50 with offset 100 returns the
     * 101st to 150th records.
     */
    @Query("SELECT * FROM detection_records WHERE sessionId = :sessionId ORDER BY timestamp ASC LIMIT :limit OFFSET :offset")
    abstract suspend fun getRecordsBySessionPaged(sessionId: Long, limit: Int, offset: Int): List<DetectionRecord>

    @Query("SELECT COUNT(*) FROM detection_records WHERE sessionId = :sessionId")
    abstract suspend fun getRecordCount(sessionId: Long): Int

    @Query("DELETE FROM detection_records WHERE sessionId = :sessionId")
    abstract suspend fun deleteSession(sessionId: Long)

    @Query("DELETE FROM detection_records")
    abstract suspend fun clearAllDetectionRecords()

    /**
     * Read from detection_records, so a session with no records never appears. The Flow emits
     * again whenever that table changes.
     */
    @Query("SELECT DISTINCT sessionId FROM detection_records ORDER BY sessionId DESC")
    abstract fun getAllSessions(): Flow<List<Long>>

    /**
     * Counts only rows whose alertLevel is exactly 'L3'.
     */
    @Query("SELECT COUNT(*) FROM detection_records WHERE sessionId = :sessionId AND alertLevel = 'L3'")
    abstract suspend fun getAlertCount(sessionId: Long): Int

    /**
     * Strictly greater than, so a record stamped exactly at sinceTime is not counted.
     */
    @Query("SELECT COUNT(*) FROM detection_records WHERE alertLevel = 'L3' AND timestamp > :sinceTime")
    abstract suspend fun getUnreadL3Count(sinceTime: Long): Int

    // 双重绑定：线路名称 + 行车方向联合查询
    @Query("SELECT * FROM mileage_reference WHERE lineName = :lineName AND lineDirection = :direction ORDER BY mileageValue ASC")
    abstract suspend fun getPointsByLine(lineName: String, direction: String): List<MileageReference>

    // 获取不重复的线路名称和行车方向组合
    @Query("SELECT DISTINCT lineName, lineDirection FROM mileage_reference")
    abstract suspend fun getDistinctLineNames(): List<LineNameDirection>

    /**
     * Anchor points of the pair survive; only other source types are removed.
     */
    @Query("DELETE FROM mileage_reference WHERE lineName = :lineName AND lineDirection = :direction AND sourceType != 'anchor_point'")
    abstract suspend fun deletePointsByLine(lineName: String, direction: String)

    /**
     * Identical in effect to deletePointsByLine.
     */
    @Query("DELETE FROM mileage_reference WHERE lineName = :lineName AND lineDirection = :direction AND sourceType != 'anchor_point'")
    abstract suspend fun deleteNonAnchorPointsByLine(lineName: String, direction: String)

    // 坐标查询按线路名称和行车方向过滤
    @Query("SELECT * FROM mileage_reference WHERE lineName = :lineName AND lineDirection = :direction ORDER BY ((latitude - :lat) * (latitude - :lat) + (longitude - :lng) * (longitude - :lng)) LIMIT 1")
    abstract suspend fun findNearestRef(lat: Double, lng: Double, lineName: String, direction: String): MileageReference?

    @Query("SELECT * FROM mileage_reference WHERE lineDirection = :direction ORDER BY ((latitude - :lat) * (latitude - :lat) + (longitude - :lng) * (longitude - :lng)) ASC LIMIT 3")
    abstract suspend fun findNearestPoints(lat: Double, lng: Double, direction: String): List<MileageReference>

    /**
     * Unlike the per-line deletes, this also removes anchor points.
     */
    @Query("DELETE FROM mileage_reference")
    abstract suspend fun clearMileageLibrary()

    // 原子覆盖接口：先删除各线路方向的旧参考点，再插入新点
    // 事务保证：若 insertMileageRefs 失败，DELETE 自动回滚
    @Transaction
    open suspend fun overwriteMileageLibrary(refs: List<MileageReference>) {
        // Each line/direction pair is cleared once; refs with (A, up), (A, up), (B, down) trigger
        // two deletes. Lines absent from refs are left untouched.
        refs.map { it.lineName to it.lineDirection }.distinct().forEach { (line, dir) ->
            deletePointsByLine(line, dir)
        }
        // Runs only after all deletes, so points just inserted are never removed in the same call.
        insertMileageRefs(refs)
    }

    /**
     * A reference whose primary key already exists replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertMileageRefs(refs: List<MileageReference>)

    // 按线路和方向查询距坐标最近的锚点
    @Query("SELECT * FROM mileage_reference " +
           "WHERE lineName = :lineName AND lineDirection = :direction AND sourceType = 'anchor_point' " +
           "ORDER BY ((latitude - :lat) * (latitude - :lat) + (longitude - :lng) * (longitude - :lng)) ASC LIMIT :limit")
    /**
     * Distance is squared difference in degrees, used only for ordering. An offset of 0.001 in
     * both latitude and longitude scores 0.000002. Fewer than limit rows, or none, come back if
     * the line has fewer anchors.
     */
    abstract suspend fun findNearestPointsByLine(lat: Double, lng: Double, lineName: String, direction: String, limit: Int): List<MileageReference>

    /** 按线路名 + 方向查询所有相关会话ID */
    @Query("SELECT DISTINCT sessionId FROM detection_records WHERE lineName = :lineName AND lineDirection = :direction")
    abstract suspend fun getSessionIdsByLine(lineName: String, direction: String): List<Long>

    /** 按 ID 写入检测记录的校准里程 */
    @Query("UPDATE detection_records SET calibratedMileage = :calibratedMileage, mileageSource = 'ANCHORED', isTimeCalibrated = 0 WHERE id = :id")
    abstract suspend fun updateCalibratedMileage(id: Long, calibratedMileage: Double)

    /** 标记指定锚点为有效且正式，并写入精确轨迹里程值 */
    @Query("UPDATE mileage_reference SET sourceType = 'anchor_point', isStatic = 1, lineMileage = :calibratedMileage WHERE id = :id")
    abstract suspend fun setAnchorPointWithMileage(id: Long, calibratedMileage: Double)

    /** 删除指定 ID 的标称里程参考点 */
    @Query("DELETE FROM mileage_reference WHERE id = :id")
    abstract suspend fun deletePointById(id: Long)

    /** 查询指定线路方向的所有静态锚点 */
    @Query("SELECT * FROM mileage_reference WHERE lineName = :lineName AND lineDirection = :direction AND sourceType = 'anchor_point' AND isStatic = 1 ORDER BY lineMileage ASC")
    abstract suspend fun getAnchorPoints(lineName: String, direction: String): List<MileageReference>

    /** 从标称里程参考点中获取指定线路和方向、指定里程附近（100m 内）的特征文本 */
    @Query("""
        SELECT features FROM mileage_reference
        WHERE lineName = :line AND lineDirection = :dir
        AND abs(lineMileage - :mValue) < 100
        AND features != '' AND features != '未知特征' AND features != '未知病害'
        LIMIT 500
    """)
    /**
     * Placeholder and empty feature texts are excluded. With no ORDER BY, which rows fill the 500
     * cap is not fixed.
     */
    abstract suspend fun getFeaturesNearMileage(line: String, dir: String, mValue: Double): List<String>

    /** 查询数据库中所有标称里程参考点 */
    @Query("SELECT * FROM mileage_reference")
    abstract suspend fun getAllMileageRefs(): List<MileageReference>

    /** 获取所有的锚点 */
    @Query("SELECT * FROM mileage_reference WHERE sourceType = 'anchor_point'")
    abstract suspend fun getAllAnchorPoints(): List<MileageReference>

    /** 获取指定 session 的第一条检测记录 */
    @Query("SELECT * FROM detection_records WHERE sessionId = :sessionId ORDER BY timestamp ASC LIMIT 1")
    abstract suspend fun getFirstRecord(sessionId: Long): DetectionRecord?

    /** 在指定时间区间内对 GPS 丢失的记录应用平移 */
    @Query("UPDATE detection_records SET calibratedMileage = COALESCE(calibratedMileage, latitude) + :totalOffset, mileageSource = 'ANCHORED', isTimeCalibrated = 0 WHERE sessionId = :sessionId AND gpsLost = 1 AND calibratedMileage IS NOT NULL AND timestamp >= :startTime AND timestamp <= :endTime")
    abstract suspend fun calibrateGpsLostRecords(sessionId: Long, startTime: Long, endTime: Long, totalOffset: Double)

    /**
     * Default conflict strategy aborts the whole batch on a duplicate key.
     */
    @Insert
    abstract suspend fun insertTemporaryMappingPoints(points: List<TemporaryMappingPoint>)

    /**
     * Oldest first, the reverse of getLastTemporaryPoint.
     */
    @Query("SELECT * FROM temporary_mapping_points ORDER BY timestamp ASC")
    abstract suspend fun getAllTemporaryMappingPoints(): List<TemporaryMappingPoint>

    /**
     * Empties the table; getLastTemporaryPoint then returns null.
     */
    @Query("DELETE FROM temporary_mapping_points")
    abstract suspend fun clearTemporaryMappingPoints()

    /**
     * Newest point by timestamp, or null when the table is empty.
     */
    @Query("SELECT * FROM temporary_mapping_points ORDER BY timestamp DESC LIMIT 1")
    abstract suspend fun getLastTemporaryPoint(): TemporaryMappingPoint?
}
