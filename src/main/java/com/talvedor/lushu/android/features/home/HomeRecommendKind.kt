/*
 * Three listing kinds; homeRecommendKind maps backend type codes onto these.
 */
package com.talvedor.lushu.android.features.home

enum class HomeRecommendKind { Route, Activity, Benefit }
