package com.talvedor.lushu.android.ui.components

/**
 * 状态栏图标颜色的单一仲裁者。
 *
 * 持有者栈：状态栏图标是否为浅色声明(light=true) 由最顶层 overlay 的声明决定。
 * 顶层 leave 时回退到新顶层遗留的声明值；非顶层 leave 只移除自身，不改变当前状态。
 *
 * 纯栈语义（无 Android 依赖）：[apply] 由调用方注入实际写状态栏的 lambda。
 */
internal object StatusBarIconArbiter {
  private var nextToken = 0L
  private val requests = mutableListOf<Pair<Long, Boolean>>()

  /** overlay 进入时压入 light 声明，立即应用。 */
  fun enter(light: Boolean, apply: (Boolean) -> Unit): Long {
    // Tokens only grow until reset, so a late leave with an old token never removes a newer
    // request.
    val token = nextToken++
    requests += token to light
    apply(light)
    return token
  }

  /** overlay 离场移除该 token；仅当它原为顶层时，回退到新顶层遗留值。 */
  fun leave(token: Long, apply: (Boolean) -> Unit) {
    // An unknown token changes nothing. When the last request leaves, apply is not called.
    val wasTop = requests.lastOrNull()?.first == token
    requests.removeAll { it.first == token }
    if (wasTop) {
      requests.lastOrNull()?.let { apply(it.second) }
    }
  }

  /** 测试复位入口（单测间隔离静态栈用）。 */
  internal fun resetForTest() {
    requests.clear()
    nextToken = 0L
  }
}
