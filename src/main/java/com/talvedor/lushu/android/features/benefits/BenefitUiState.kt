/*
 * Immutable snapshot of benefit state: status flags and messages, three paged lists (products,
 * orders, claims), each paired with a page index and a more-available flag, plus the current
 * selection, form input and the access, delivery and payment results.
 */
package com.talvedor.lushu.android.features.benefits

import com.talvedor.lushu.android.features.commerce.CommerceAddress
import com.talvedor.lushu.android.features.listings.ListingItem

/**
 * toString returns a fixed string, so printing or logging an instance shows no field values, such
 * as input or shipping. The data class equals and hashCode still compare every field. Defaults
 * start each page at 0 and quantity at 1.
 */
data class BenefitUiState(
    val loading:Boolean=false,
    val busy:Boolean=false,
    val error:String?=null,
    val notice:String?=null,
    val consentError:Boolean=false,
    val fieldErrors:Map<BenefitField,String> = emptyMap(),
    val products:List<BenefitProduct> = emptyList(),
    val productsPage:Int=0,
    val productsMore:Boolean=false,
    val displayProducts:List<ListingItem> = emptyList(),
    val displayError:String?=null,
    val product:BenefitProduct?=null,
    val eligibility:BenefitEligibility?=null,
    val skuId:String?=null,
    val requiresSkuSelection:Boolean=false,
    val quantity:Int=1,
    val input:BenefitInput = BenefitInput(),
    val shipping:CommerceAddress?=null,
    val orders:List<BenefitOrder> = emptyList(),
    val ordersPage:Int=0,
    val ordersMore:Boolean=false,
    val claims:List<BenefitClaim> = emptyList(),
    val claimsPage:Int=0,
    val claimsMore:Boolean=false,
    val order:BenefitOrder?=null,
    val claim:BenefitClaim?=null,
    val access:BenefitAccess?=null,
    val delivery:BenefitDelivery?=null,
    val payment:BenefitPaymentOutcome?=null,
    val paymentRequested:String?=null,
    val frozen:Boolean=false,
    val conflict:Boolean=false,
    val needsIdentityReentry:Boolean=false) { override fun toString()="BenefitUiState(redacted)" }
