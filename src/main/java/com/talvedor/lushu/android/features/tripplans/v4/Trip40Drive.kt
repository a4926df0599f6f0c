/*
 * Driving leg with distance, minutes, connection time and an estimated flag.
 */
package com.talvedor.lushu.android.features.tripplans.v4

data class Trip40Drive(val km:Double, val minutes:Double, val connection:Double=0.0, val estimated:Boolean=true)
