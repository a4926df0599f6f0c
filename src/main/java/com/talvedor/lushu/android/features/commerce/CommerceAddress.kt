/*
 * Holds an address as raw text fields and checks them into messages keyed by field. It also builds
 * a normalized copy through commerceText and commercePhone and writes the fields to a JSON object,
 * while toString hides every value.
 */
package com.talvedor.lushu.android.features.commerce

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class CommerceAddress(
  val receiverName: String = "",
  val receiverPhone: String = "",
  val province: String = "",
  val city: String = "",
  val district: String = "",
  val addressDetail: String = "",
) {
  /**
   * Builds a map from the keys name, phone, region and detail to a message, so an empty map means
   * every field passed. A fault in any of the three region fields gives only the one region entry.
   */
  fun inputErrors(): Map<String, String> = buildMap {
    if (!receiverName.isValidInput(64)) {
      put(
        "name",
        if (receiverName.isBlank()) "请填写收件人姓名" else "收件人姓名不能超过64个字或包含控制字符",
      )
    }
    // The phone passes only when commercePhone returns without throwing.
    runCatching { commercePhone(receiverPhone) }
      .onFailure { put("phone", "请填写有效的收件电话") }
    if (
      !province.isValidInput(64) ||
        !city.isValidInput(64) ||
        !district.isValidInput(64)
    ) {
      put("region", "请选择完整的省、市、区县")
    }
    if (!addressDetail.isValidInput(256)) {
      put(
        "detail",
        if (addressDetail.isBlank()) {
          "请填写街道、小区、楼栋及门牌号"
        } else {
          "详细地址不能超过256个字或包含控制字符"
        },
      )
    }
  }

  /**
   * Trims first and counts code points, not chars, so a name of 64 characters outside the basic
   * plane still passes; a blank string counts 0 and fails.
   */
  private fun String.isValidInput(maxCodePoints: Int): Boolean {
    val normalized = trim()
    val codePoints = normalized.codePointCount(0, normalized.length)
    return codePoints in 1..maxCodePoints &&
      normalized.none(Char::isISOControl)
  }

  fun normalized(): CommerceAddress =
    CommerceAddress(
      receiverName = commerceText(receiverName, 64),
      receiverPhone = commercePhone(receiverPhone),
      province = commerceText(province, 64),
      city = commerceText(city, 64),
      district = commerceText(district, 64),
      addressDetail = commerceText(addressDetail, 256),
    )

  fun json(): JsonObject = buildJsonObject {
    put("receiverName", receiverName)
    put("receiverPhone", receiverPhone)
    put("province", province)
    put("city", city)
    put("district", district)
    put("addressDetail", addressDetail)
  }

  /**
   * Keeps names, phones and addresses out of string output such as logs.
   */
  override fun toString(): String = "CommerceAddress(redacted)"
}
