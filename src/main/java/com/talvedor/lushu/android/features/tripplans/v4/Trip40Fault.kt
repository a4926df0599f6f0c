/*
 * Defines an exception for failed trip-plan operations that is keyed by a reason code string. The
 * code is turned into a fixed Chinese user-facing message, which becomes the Exception message.
 * The HTTP status, retry delay and optional routing-failure JSON are kept as fields for callers to
 * inspect.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import kotlinx.serialization.json.JsonObject

/**
 * If only a reason is given, http is 400 and retryAfter is 0.
 */
class Trip40Fault(
    val reason: String,
    val http: Int = 400,
    val retryAfter: Int = 0,
    val routingFailure: JsonObject? = null
) : Exception(
        when (reason) {
            "ATOMIC_INSERT_UNAVAILABLE" -> "暂时无法添加这个地点，原行程未更改"
            "SOURCE_ACCESS_DENIED" -> "来源线路尚未解锁或权益已失效"
            "SOURCE_VERSION_CONFLICT" -> "官方内容已更新，请重新选择后确认"
            "OFFICIAL_CANDIDATE_INCOMPLETE" -> "这个官方地点的信息暂不完整，请稍后重试"
            "REVISION_CONFLICT" -> "行程已在别处修改，本机草稿保留，请先查看最新行程"
            "ROUTING_DISABLED" -> "真实算路暂未启用，继续显示明确估算"
            "ROUTING_UNAVAILABLE" -> "真实算路暂未启用，继续显示明确估算"
            "REQUEST_TOO_LARGE" -> "行程内容超过单次保存的容量，请缩小范围后重新预览"
            "UNDO_EXPIRED" -> "撤销会话已到期，当前行程保留"
            "SESSION_EXPIRED" -> "撤销会话已到期，当前行程保留"
            "LOGIN_REQUIRED" -> "请重新登录后打开行程"
            "ACCOUNT_CHANGED" -> "请重新登录后打开行程"
            "MIXED_DRAFT_CHANGES" -> "这些草稿修改不能一次保存，请在确认页只选择一项可独立保存的修改；完整草稿仍保留"
            "DRAFT_REVIEW_REQUIRED" -> "本机还有原版本草稿，请先逐项确认，完整草稿仍保留"
            "DRAFT_STORAGE_UNREADABLE" -> "本机草稿暂时无法读取，请保留当前内容后重试"
            "LEGACY_DRAFT_COORDINATES" -> "旧草稿的坐标约定尚未确认，仅供查看，请从当前云端行程重新编辑"
            "OFFICIAL_ORDER_UNCONFIRMED" -> "官方日程顺序尚未确认，暂时不能复制"
            "AUTO_TITLE_UNAVAILABLE" -> "暂时无法恢复自动标题，请保留或填写标题"
            "NOT_INITIAL_BLANK_DAY" -> "这一天已有编辑内容，不能作为初始空白天替换"
            "BLANK_DAY_QUOTA" -> "已达到自己拼行程的当前天数额度"
            "COMMAND_STORAGE_LOCKED" ->
                "安全记录未完成，原请求和完整内容保留；已停止恢复与发送，请勿重试或重新创建"
            "REQUEST_ID_CONFLICT" -> "原请求内容不一致，请保留草稿并确认原操作"
            "COMMAND_OUTCOME_UNRECORDED" ->
                "上次操作结果未能安全记录，完整内容保留；只可查看云端，不能重试或重新提交"
            "REQUEST_ID_REVIEW_REQUIRED" -> "原请求标识已冲突，完整内容保留，请明确确认后再提交"
            else -> "行程操作未完成，请保留草稿后重试"
        }
    )
