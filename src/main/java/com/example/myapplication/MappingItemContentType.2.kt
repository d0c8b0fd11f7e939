package com.example.myapplication

class MappingItemContentType(
    private val contentType: Function1<MappingPoint, Any>,
    private val items: List<MappingPoint>
) : Function1<Int, Any> {
    /**
     * Index must be within items; out of range throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
