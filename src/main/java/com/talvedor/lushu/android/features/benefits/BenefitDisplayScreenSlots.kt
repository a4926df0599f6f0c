/*
 * Supplies fixed pieces of the benefit display screen as replaceable composable lambdas: a loading
 * bar, a title and note on what to prepare before contacting support, and button labels. Any code
 * may reassign one before it composes.
 */
package com.talvedor.lushu.android.features.benefits

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.fillMaxWidth

@Suppress("ObjectPropertyName", "ktlint:standard:backing-property-naming")
internal object BenefitDisplayScreenSlots {

    @JvmField
    @Suppress("ktlint:compose:backing-property-naming")
    var loadingBar: @Composable LazyItemScope.() -> Unit = @Composable {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }

    @JvmField
    @Suppress("ktlint:compose:backing-property-naming")
    var prepareInfoNote: @Composable () -> Unit = @Composable {
        Text("请准备入住城市、酒店名称、入住及离店日期、入住人数，由客服协助确认。")
    }

    @JvmField
    @Suppress("ktlint:compose:backing-property-naming")
    var refreshLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("刷新")
    }

    @JvmField
    @Suppress("ktlint:compose:backing-property-naming")
    var prepareInfoTitle: @Composable () -> Unit = @Composable {
        Text("联系前准备这些信息")
    }

    @JvmField
    @Suppress("ktlint:compose:backing-property-naming")
    var contactSupportLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("联系客服")
    }

    @JvmField
    @Suppress("ktlint:compose:backing-property-naming")
    var backLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("返回")
    }

    @JvmField
    @Suppress("ktlint:compose:backing-property-naming")
    var closeLabel: @Composable RowScope.() -> Unit = @Composable {
        // Only this label sets its own color; the others use the surrounding content color.
        Text("关闭", color = Color.White)
    }
}
