package com.example.myapplication

/**
 * Default key that returns null for every point, so no item gets a distinct key.
 */
object MappingItemsDefaultKey : Function1<MappingPoint, Void?> {
    override fun invoke(item: MappingPoint): Void? {
        return null
    }
}
