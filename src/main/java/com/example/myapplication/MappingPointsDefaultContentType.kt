package com.example.myapplication

/**
 * Default content type that returns null for every point, so all rows share one content type.
 */
object MappingPointsDefaultContentType : Function1<MappingPoint, Void?> {
    /**
     * Void? admits only null, so no other content type can ever be returned.
     */
    override fun invoke(item: MappingPoint): Void? {
        return null
    }
}
