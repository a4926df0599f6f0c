/*
 * Supplies the fixed privacy summary shown before the user consents, as an ordered list of titled
 * disclosures.
 */
package com.talvedor.lushu.android.features.privacy

object PreConsentPrivacyContent {
    /**
     * Seven entries, kept in list order: network and logs, usage statistics, account data and
     * submitted content, location permission, camera permission, third-party services, and user
     * rights. Each one pairs a short Chinese title with the body text for that topic.
     */
    val disclosures: List<PrivacyDisclosure> = listOf(
        PrivacyDisclosure(
            title = "网络与日志",
            body = "用于加载线路、攻略和账号服务；服务器可能记录 IP、访问时间与请求日志。",
        ),
        PrivacyDisclosure(
            title = "使用统计",
            body = "同意后记录 App 版本、启动和页面访问，用于改进产品；使用应用随机生成的安装标识，不读取硬件或广告标识。登录后的记录与您的账号关联，不发送搜索词、页面参数或正文；撤回同意后停止采集并清除本机待发记录。",
        ),
        PrivacyDisclosure(
            title = "账号与主动提交内容",
            body = "登录时使用手机号；您可选择提交昵称、头像、评论、路况、出行计划、报名及订单信息。",
        ),
        PrivacyDisclosure(
            title = "定位权限",
            body = "仅在您使用附近线路或地图定位时申请，用于当前位置、路线展示和导航参考；授权后，打开地图页面或首页时会自动定位当前位置；拒绝后仍可浏览不依赖定位的内容。",
        ),
        PrivacyDisclosure(
            title = "相机权限",
            body = "仅在您主动使用“扫码登录网页”时申请，用于在本机识别电脑上的登录码；相机画面不会保存或上传。拒绝后仍可使用 App 的其他功能。",
        ),
        PrivacyDisclosure(
            title = "第三方服务",
            body = "同意后才启用高德地图相关能力，使用地图时会用到网络和设备信息来提供地图与定位服务；只有您主动分享到微信或发起微信 App 支付时，才会启用微信 SDK。完整的第三方 SDK 清单见《隐私政策》。",
        ),
        PrivacyDisclosure(
            title = "您的权利",
            body = "您可在“我的”中更正资料，通过“我的－设置－注销账号”申请注销，通过“我的－设置－撤回隐私政策同意”撤回同意；也可在系统设置中关闭定位或相机权限。",
        ),
    )
}
