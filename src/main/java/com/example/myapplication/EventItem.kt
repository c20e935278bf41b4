/*
 * Immutable event record where id, date and location are nullable but name and type are required.
 */
package com.example.myapplication

data class EventItem(
    val id:       Int?,
    val name:     String,
    val date:     String?,
    val type:     String,
    val location: String?
)
