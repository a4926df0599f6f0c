/*
 * Three benefit kinds: member benefit, physical and digital.
 */
package com.talvedor.lushu.android.features.benefits

enum class BenefitCategory { MEMBER_BENEFIT, PHYSICAL, DIGITAL }
