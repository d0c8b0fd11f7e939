/*
 * Navigation destinations: five fixed screens plus Detail, which carries a sessionId.
 */
package com.example.myapplication

sealed class Screen {
    object Detection : Screen()
    object Library : Screen()
    object History : Screen()
    object Settings : Screen()
    object About : Screen()
    
    data class Detail(val sessionId: Long) : Screen()
}
