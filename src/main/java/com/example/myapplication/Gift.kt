/*
 * Models one gift record and builds it from a server JSON object with snake_case keys. The
 * companion factory reads each key with org.json's lenient opt getters, so a missing key never
 * throws. Optional text fields collapse to null when blank, and numeric fields collapse to null
 * when the key is absent or JSON null.
 */
package com.example.myapplication

import org.json.JSONObject

data class Gift(
    val id: Int,
    val name: String,
    val relationship: String?,
    val giftDescription: String?,
    val amount: Double?,
    val moneyType: String?,
    val moneyAmount: Double?,
    val giftCategory: String?,
    val giftName: String?,
    val eventName: String,
    val eventDate: String?,
    val phone: String?,
    val address: String?,
    val notes: String?,
    val createdAt: String?,
    val createdBy: Int? = null,
    val canManage: Boolean? = null
) {
    companion object {
        /**
         * A blank or missing text value becomes null; for example, a relationship of three spaces
         * yields null rather than the spaces. Required fields take the opt defaults instead: a
         * missing id gives 0, and a missing name or event_name gives an empty string.
         */
        fun fromJSON(source: JSONObject): Gift {
            // Keys that hold JSON null are left out, as optString reads them as the text "null".
            val json = JSONObject(source, source.keys().asSequence().filterNot(source::isNull).toList().toTypedArray())
            // canManage stays null unless the key is present with a non-null value, so callers can
            // tell an unknown permission apart from false.
            return Gift(
                id = json.optInt("id"),
                name = json.optString("name"),
                relationship = if (json.optString("relationship").isNullOrBlank()) null else json.optString("relationship"),
                giftDescription = if (json.optString("gift_description").isNullOrBlank()) null else json.optString("gift_description"),
                amount = if (json.isNull("amount")) null else json.optDouble("amount"),
                moneyType = if (json.optString("money_type").isNullOrBlank()) null else json.optString("money_type"),
                moneyAmount = if (json.isNull("money_amount")) null else json.optDouble("money_amount"),
                giftCategory = if (json.optString("gift_category").isNullOrBlank()) null else json.optString("gift_category"),
                giftName = if (json.optString("gift_name").isNullOrBlank()) null else json.optString("gift_name"),
                eventName = json.optString("event_name"),
                eventDate = if (json.optString("event_date").isNullOrBlank()) null else json.optString("event_date"),
                phone = if (json.optString("phone").isNullOrBlank()) null else json.optString("phone"),
                address = if (json.optString("address").isNullOrBlank()) null else json.optString("address"),
                notes = if (json.optString("notes").isNullOrBlank()) null else json.optString("notes"),
                createdAt = if (json.optString("created_at").isNullOrBlank()) null else json.optString("created_at"),
                createdBy = if (json.isNull("created_by")) null else json.optInt("created_by"),
                canManage = if (json.has("can_manage") && !json.isNull("can_manage")) json.optBoolean("can_manage") else null
            )
        }
    }
}
