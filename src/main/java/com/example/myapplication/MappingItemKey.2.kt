package com.example.myapplication

class MappingItemKey(
    private val key: Function1<MappingPoint, Any>,
    private val items: List<MappingPoint>
) : Function1<Int, Any> {
    /**
     * Index must be within items; out of range throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
