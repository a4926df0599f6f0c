/*
 * Lists the four positions a FirstRunGuideStep can name as its target.
 */
package com.talvedor.lushu.android.ui.components

enum class GuideTarget { Top, Center, Bottom, BottomEnd }
