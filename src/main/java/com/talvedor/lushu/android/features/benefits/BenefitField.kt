/*
 * Lists the personal fields a benefit may require, with display labels.
 */
package com.talvedor.lushu.android.features.benefits

enum class BenefitField(val label: String) { NAME("姓名"), PHONE("联系电话"), ID_CARD("身份证号码") }
