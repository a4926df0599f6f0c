/*
 * Launches the system create-document picker for a ContentAssetDocument and hands back the
 * location the user chose for saving it.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract

internal class AssetCreateDocument : ActivityResultContract<ContentAssetDocument, Uri?>() {
    override fun createIntent(context: Context, input: ContentAssetDocument): Intent =
        Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(input.mime)
            .putExtra(Intent.EXTRA_TITLE, input.name)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

    /**
     * Yields null when the picker is cancelled, returns no data, or gives a non-content Uri, so
     * callers treat null as having no target.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
        intent?.data?.takeIf { resultCode == Activity.RESULT_OK && it.scheme == "content" }
}
