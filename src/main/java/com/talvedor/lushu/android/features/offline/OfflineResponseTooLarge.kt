package com.talvedor.lushu.android.features.offline

import java.io.IOException

/** Signals that an offline response body is too large. */
internal class OfflineResponseTooLarge : IOException()
