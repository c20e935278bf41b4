/*
 * Bundles a page of records with aggregate counts, amounts and option lists; returnUnits falls
 * back to SuiliRecord.DEFAULT_RETURN_UNITS when omitted.
 */
package com.example.myapplication

data class SuiliListResult(
    val records: List<SuiliRecord>,
    val totalCount: Int,
    val totalAmount: Double,
    val returnedCount: Int,
    val yearCount: Int,
    val yearAmount: Double,
    val relationships: List<String>,
    val eventTypes: List<String>,
    val giftCategories: List<String>,
    val returnUnits: List<String> = SuiliRecord.DEFAULT_RETURN_UNITS
)
