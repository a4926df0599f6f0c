/*
 * Maps a MyRoutesState to one body variant, and that variant then decides whether the head card
 * and search box are visible. The constants hold the fixed texts for the search placeholder and
 * the empty state.
 */
package com.talvedor.lushu.android.features.profile

internal const val MY_ROUTES_SEARCH_PLACEHOLDER = "搜索我的线路"
internal const val MY_ROUTES_EMPTY_TITLE = "还没有解锁的线路"
internal const val MY_ROUTES_EMPTY_SUBTITLE = "单条解锁或开通会员后，线路会出现在这里，\n" +
    "随时回来接着看。"

internal const val MY_ROUTES_EMPTY_PRIMARY = "去逛逛线路"
internal const val MY_ROUTES_EMPTY_LINK = "了解会员权益"

/**
 * Loaded items win over the loading and error flags, so an existing list stays visible. With no
 * error, currentPage 0 still counts as loading.
 */
fun myRoutesBody(state: MyRoutesState): MyRoutesBody = when {
    state.items.isNotEmpty() -> MyRoutesBody.List
    state.loading -> MyRoutesBody.Loading
    state.error != null && state.isOffline -> MyRoutesBody.OfflineError
    state.error != null -> MyRoutesBody.Error
    state.currentPage == 0 -> MyRoutesBody.Loading
    state.appliedKeyword.isNotBlank() -> MyRoutesBody.NoSearchResult
    else -> MyRoutesBody.EmptyAccount
}

fun myRoutesShowsHeadCard(body: MyRoutesBody): Boolean = body != MyRoutesBody.EmptyAccount

fun myRoutesShowsSearchBox(
    body: MyRoutesBody,
    submittedKeyword: String,
): Boolean = when (body) {
    MyRoutesBody.List, MyRoutesBody.NoSearchResult -> true
    // In these states the search box stays visible only while a non-blank keyword has been
    // submitted.
    MyRoutesBody.Loading, MyRoutesBody.OfflineError, MyRoutesBody.Error ->
        submittedKeyword.isNotBlank()
    MyRoutesBody.EmptyAccount -> false
}

/**
 * The keyword is trimmed before it is quoted in the message.
 */
fun myRoutesSearchEmptyText(keyword: String): String =
    "没有找到「${keyword.trim()}」相关的线路"
