package com.talvedor.lushu.android

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.talvedor.lushu.android.core.analytics.UsageAnalytics
import com.talvedor.lushu.android.core.config.AccountScopedStores
import com.talvedor.lushu.android.core.image.OfflinePackageImageLoaderInstaller
import com.talvedor.lushu.android.core.push.GetuiBootstrap
import com.talvedor.lushu.android.features.offline.OfflinePackageLifecycleLock
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsTheme
import com.talvedor.lushu.android.ui.theme.appFontScaleOverride
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onStart() {
        super.onStart()
        UsageAnalytics.foreground(this)
    }

    override fun onStop() {
        // A configuration change recreates the activity and onStart follows at once, so reporting
        // background here would log a false background and foreground pair.
        if (!isChangingConfigurations) {
            UsageAnalytics.background(this)
        }
        super.onStop()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // This must run before resources are first read; applyOverrideConfiguration throws once
        // they have been. A null result keeps the system font scale.
        appFontScaleOverride(newBase.resources.configuration.fontScale)
            ?.let(::applyOverrideConfiguration)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From API 35 the platform applies edge-to-edge to apps targeting it.
        if (Build.VERSION.SDK_INT < 35) {
            enableEdgeToEdge()
        }
        GetuiBootstrap.preInit(this)
        OfflinePackageImageLoaderInstaller.installIfNeeded(this)
        // 在 IO 线程清理离线包残留：登出后待删的包、中断的临时文件、孤立的包。
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // A false result only logs, so later steps still run; an exception skips the
                // remaining steps.
                if (!AccountScopedStores.finishPendingOfflineDeletion(applicationContext)) {
                    Log.w("OfflinePackageCleanup", "Signed-out package cleanup incomplete")
                }
                if (!OfflinePackageLifecycleLock.cleanupInterruptedTemps(applicationContext)) {
                    Log.w("OfflinePackageCleanup", "Interrupted temp cleanup incomplete")
                }
                if (!OfflinePackageLifecycleLock.cleanupOrphanedPackages(applicationContext)) {
                    Log.w("OfflinePackageCleanup", "Orphaned package cleanup incomplete")
                }
            } catch (expected: CancellationException) {
                throw expected
            } catch (expected: Exception) {
                Log.w(
                    "OfflinePackageCleanup",
                    "Interrupted temp cleanup failed: ${expected.javaClass.simpleName}",
                )
            }
        }
        // The UI is composed without waiting for the cleanup coroutine.
        setContent {
            PtlsTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = PtlsColors.pageBackground,
                ) {
                    PtlsAppScaffold()
                }
            }
        }
    }
}
