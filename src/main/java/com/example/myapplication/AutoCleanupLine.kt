/*
 * Deletes repeated points of one line and direction, keeping the first of each. It then toasts the
 * removed count on the main thread, reloads anchors and recalibrates. It returns early, with no
 * toast, if the database or point list is null.
 */
package com.example.myapplication

import android.content.Context
import android.widget.Toast
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun InspectorViewModel.autoCleanupLine(lineName: String, direction: String, context: Context) {
    // 按坐标键去重：线路、方向、坐标与里程完全相同的点只保留第一个。
    val points = database?.detectionDao()?.getPointsByLine(lineName, direction) ?: return
    val dupIds = linkedSetOf<Long>()
    val seen = linkedMapOf<String, MileageReference>()
    points.forEach { p ->
        val key = String.format(Locale.US, "%s|%s|%.8f,%.8f|%.3f", p.lineName, p.lineDirection, p.latitude, p.longitude, p.mileageValue)
        if (seen.containsKey(key)) {
            dupIds.add(p.id)
        } else {
            seen[key] = p
        }
    }
    dupIds.forEach { id -> database?.detectionDao()?.deletePointById(id) }
    withContext(Dispatchers.Main) {
        Toast.makeText(context, "去重完成: 过滤重复点 ${dupIds.size} 个", Toast.LENGTH_SHORT).show()
    }
    loadAnchors(lineName, direction)
    calibrateLine(lineName, direction)
}
