package com.example.myapplication

// Default content type for list items: always none.
object DefaultContentType : (Any?) -> Void? {
    /**
     * Returning null for every item puts all rows under one shared content type.
     */
    override fun invoke(p1: Any?) = null

}
