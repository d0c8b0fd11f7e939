/*
 * Turns a list index into that item's content type.
 */
package com.example.myapplication

class MappingItemContentType<T>(private val contentType:(T) -> Any?,private val items:List<T>):(Int)->Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
