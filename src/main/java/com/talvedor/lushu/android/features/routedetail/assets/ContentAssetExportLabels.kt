/*
 * Holds one shared Compose text slot that shows a retry label inside a row-scoped content area.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

public object ContentAssetExportLabels {
  internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "重试",
    )
  }
}
