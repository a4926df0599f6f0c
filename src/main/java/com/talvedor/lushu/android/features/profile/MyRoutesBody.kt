/*
 * Enumerates the mutually exclusive bodies the routes screen can show.
 */
package com.talvedor.lushu.android.features.profile

enum class MyRoutesBody {
    Loading,
    OfflineError,
    Error,
    EmptyAccount,
    NoSearchResult,
    List,
}
