/*
 * Turns a list index into that item's key via key.
 */
package com.example.myapplication

class MappingItemKey<T:Any>(private val key:(T) -> Any,private val items:List<T>):(Int)->Any {
    override fun invoke(index: Int) = key(items[index])

}
