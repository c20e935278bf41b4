/*
 * Models one gift-exchange record, built from a JSON object with snake_case keys through fromJSON
 * and read back as plain properties. Optional text fields are stored as null rather than blank,
 * and returnSummary joins the three return fields into one display string.
 */
package com.example.myapplication

import org.json.JSONObject

data class SuiliRecord(
    val id: Int,
    val hostName: String,
    val relationship: String?,
    val eventName: String?,
    val eventDate: String?,
    val moneyAmount: Double?,
    val giftCategory: String?,
    val giftName: String?,
    val banquetPlace: String?,
    val attendCount: Int,
    val phone: String?,
    val address: String?,
    val notes: String?,
    val isReturned: Boolean,
    val returnGiftName: String? = null,
    val returnQuantity: Double? = null,
    val returnUnit: String? = null
) {
    /**
     * Whole quantities drop their decimal part and blank pieces are skipped, so quantity 3.0, no
     * unit and gift name "X" give "3 X", while 2.5 stays "2.5"; with all three null the result is
     * an empty string.
     */
    val returnSummary: String
        get() = listOf(
            returnQuantity?.let { quantity -> if (quantity % 1.0 == 0.0) quantity.toLong().toString() else quantity.toString() }.orEmpty(),
            returnUnit.orEmpty(),
            returnGiftName.orEmpty()
        ).filter { it.isNotBlank() }.joinToString(" ")

    /**
     * Fixed option lists; nothing in this class checks record fields against them.
     */
    companion object {
        val DEFAULT_RELATIONSHIPS = listOf("亲戚", "朋友", "同事", "同学", "邻居", "其他")
        val DEFAULT_EVENT_TYPES = listOf("婚宴", "寿宴", "满月", "乔迁", "升学", "开业", "白事", "其他")
        val DEFAULT_GIFT_CATEGORIES = listOf("礼金", "礼品", "其他")
        val DEFAULT_RETURN_UNITS = listOf("箱", "瓶", "盒", "提", "袋", "份", "斤", "条", "副", "套", "只", "个")

        // Missing or blank strings become null, except hostName, which becomes an empty string.
        // Money and quantity are null when the key is absent or JSON null. attendCount falls back
        // to 1 when missing or not positive, so 0 gives 1. isReturned is true only for the integer
        // 1.
        fun fromJSON(source: JSONObject): SuiliRecord {
            // Keys that hold JSON null are left out, as optString reads them as the text "null".
            val json = JSONObject(source, source.keys().asSequence().filterNot(source::isNull).toList().toTypedArray())
            return SuiliRecord(
                id = json.optInt("id"),
                hostName = json.optString("host_name"),
                relationship = json.optString("relationship").takeIf { it.isNotBlank() },
                eventName = json.optString("event_name").takeIf { it.isNotBlank() },
                eventDate = json.optString("event_date").takeIf { it.isNotBlank() },
                moneyAmount = if (json.isNull("money_amount")) null else json.optDouble("money_amount"),
                giftCategory = json.optString("gift_category").takeIf { it.isNotBlank() },
                giftName = json.optString("gift_name").takeIf { it.isNotBlank() },
                banquetPlace = json.optString("banquet_place").takeIf { it.isNotBlank() },
                attendCount = json.optInt("attend_count", 1).takeIf { it > 0 } ?: 1,
                phone = json.optString("phone").takeIf { it.isNotBlank() },
                address = json.optString("address").takeIf { it.isNotBlank() },
                notes = json.optString("notes").takeIf { it.isNotBlank() },
                isReturned = json.optInt("is_returned", 0) == 1,
                returnGiftName = json.optString("return_gift_name").takeIf { it.isNotBlank() },
                returnQuantity = if (json.isNull("return_quantity")) null else json.optDouble("return_quantity"),
                returnUnit = json.optString("return_unit").takeIf { it.isNotBlank() }
            )
        }
    }
}
