/*
 * Orders MappingPoint values by distFromStart, smallest first, via compareValues.
 */
package com.example.myapplication

// 自定义比较器：按距起点从小到大排序
class DistFromStartComparator : Comparator<MappingPoint> {
    override fun compare(a: MappingPoint, b: MappingPoint): Int {
        return compareValues(a.distFromStart, b.distFromStart)
    }
}
