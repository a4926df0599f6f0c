/*
 * Parses pasted text into a CommerceAddress, using one mobile number as the split point. Text
 * before the number becomes the receiver name. Text after it must start with a province, then a
 * city and a district from CommerceRegions, and what is left becomes the detail. Any ambiguous or
 * missing part returns null. parseAddressText loads the regions, runs the parser, reports the
 * result through callbacks and always clears the parsing flag.
 */
package com.talvedor.lushu.android.features.commerce

internal object CommerceAddressPaste {
  fun parse(text: String, regions: CommerceRegions): CommerceAddress? {
    val source = text.trim().take(2000)
    // Exactly one mainland mobile number, not embedded in a longer digit run
    val phones = Regex("(?<![0-9])1[3-9][0-9]{9}(?![0-9])").findAll(source).toList()
    // No number or several numbers both give null, because the split point would be unclear.
    val phoneMatch = phones.singleOrNull() ?: return null
    val rawAfter = source.substring(phoneMatch.range.last + 1).trim()
    val after =
      clean(
        Regex("^(收货地址|收件地址|地址)[：:]?\\s*").replace(rawAfter, ""))

    // The province must be the only one named anywhere after the number and must also come first;
    // text that mentions two provinces is rejected.
    val province =
      regions.provinces
        .filter { after.contains(it.name) }
        .singleOrNull()
        ?.takeIf { after.startsWith(it.name) }
        ?: return null
    val afterProvince = clean(after.removePrefix(province.name))
    val cityOptions = regions.cities(province)
    val explicitCity = cityOptions.filter { afterProvince.startsWith(it.name) }.singleOrNull()
    // If no city prefix matches, the city is implied only when the province has a single city,
    // named either like the province or 市辖区.
    val city =
      explicitCity
        ?: cityOptions.singleOrNull()?.takeIf {
          it.name == province.name || it.name == "市辖区"
        }
        ?: return null
    val afterCity = clean(if (explicitCity != null) afterProvince.removePrefix(city.name) else afterProvince)
    val district = regions.districts(city).filter { afterCity.startsWith(it.name) }.singleOrNull() ?: return null
    val before = source.substring(0, phoneMatch.range.first)
    val receiverName =
      clean(
        Regex("^(收货人|收件人|姓名)[：:]?\\s*").replace(before, ""))
    val detail = clean(afterCity.removePrefix(district.name))
    // A missing name or detail, or a name longer than 30 chars, rejects the whole parse.
    if (receiverName.isBlank() || receiverName.length > 30 || detail.isBlank()) return null
    return CommerceAddress(
      receiverName = receiverName,
      receiverPhone = phoneMatch.value,
      province = province.name,
      city = city.name,
      district = district.name,
      addressDetail = detail,
    )
  }

  private fun clean(value: String): String =
    value.trim(' ', '\n', '\r', '\t', ',', '，', ';', '；', ':', '：')
}

/**
 * Recognises pasted address text with the bundled region table and fills the address draft with
 * it; text that can't be recognised leaves the draft alone and reports an error.
 */
internal suspend fun parseAddressText(
    controller: CommerceController,
    context: android.content.Context,
    text: String,
    setDialogShown: (Boolean) -> Unit,
    setDone: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setParsing: (Boolean) -> Unit,
) {
    try {
        val parsed = CommerceAddressPaste.parse(text, CommerceRegionAssets.load(context))
        if (parsed == null) {
            setError("没能识别这段地址，请检查后手动填写")
        } else {
            controller.updateAddress { parsed }
            setDone(true)
            setDialogShown(false)
        }
    } catch (error: java.util.concurrent.CancellationException) {
        throw error
    } catch (error: Exception) {
        setError("地区数据暂时无法读取，请手动填写")
    } finally {
        setParsing(false)
    }
}
