/*
 * Holds reusable composable lambdas: list-item sections and a spacer that run in a LazyItemScope,
 * white back and share icons, and a small pill tinted with translucent brand green.
 */
package com.talvedor.lushu.android.features.routedetail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * Stored as values rather than functions so callers can pass them directly as item content.
 */
internal val lockedValueSection: @Composable LazyItemScope.() -> Unit = { V5LockedValueSection() }
internal val trustSection: @Composable LazyItemScope.() -> Unit = { V5TrustSection() }
internal val spacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(22.dp)) }
/**
 * Both icons pass a null content description, so accessibility services announce nothing for them.
 */
internal val arrowBackIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, Modifier.size(20.dp), Color.White) }
internal val shareIcon: @Composable () -> Unit = { Icon(Icons.Filled.Share, null, Modifier.size(18.dp), Color.White) }
/**
 * A 38 by 4 dp bar with 10 dp vertical padding, rounded into a pill by CircleShape.
 */
internal val brandPill: @Composable () -> Unit = {
    Box(
        Modifier.padding(vertical = 10.dp).width(38.dp).height(4.dp)
            .background(PtlsColors.brandGreen.copy(alpha = 0.18f), CircleShape),
    )
}
