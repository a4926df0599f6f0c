/*
 * Reflective reference to HelpTopic's title; get(topic) reads that topic's title.
 */
package com.talvedor.lushu.android.features.help

import kotlin.reflect.KProperty1

private val helpTopicTitle: KProperty1<HelpTopic, String> = HelpTopic::title
