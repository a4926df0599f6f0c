/*
 * Feeds hand-written JSON into RoadConditionMapper. It checks which items survive, their order,
 * comment defaults, and how report status codes become text and detail access.
 */
package com.talvedor.lushu.android.features.roadconditions

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RoadConditionMapperTest {
    @Test
    fun listDropsIncompleteItemsAndPutsNewestFirst() {
        val data = Json.parseToJsonElement(
            """[{"id":"a","title":"旧","updateTime":"2024-01-01"},{"id":" ","title":"无id"},{"id":"b"},
               {"id":"c","name":"新","createdAt":"2024-05-01","discussList":[{"id":"1","content":"堵"},{"id":"2"}]}]""",
        )
        val items = RoadConditionMapper.list(data)
        // Items with a blank id or no title are dropped. Item c, with name and createdAt in place
        // of title and updateTime, dates later than a and sorts first.
        assertEquals(listOf("c", "a"), items.map { it.id })
        // The comment without content is dropped, and the one kept gets the default nickname.
        val comment = items.first().comments.single()
        assertEquals("车友", comment.nickname)
        assertNull(RoadConditionMapper.detail(null))
    }

    @Test
    fun onlyApprovedReportsOpenTheirDetail() {
        val reports = RoadConditionMapper.myReports(Json.parseToJsonElement("""[{"id":"1","title":"t","status":1},{"id":"2","title":"u","status":2}]"""))
        // Status 1 opens the detail and status 2 shows the pending text. A report with a null
        // status gets the unconfirmed-status text.
        assertTrue(reports.first { it.id == "1" }.canOpenDetail)
        val pending = reports.first { it.id == "2" }
        assertFalse(pending.canOpenDetail)
        assertEquals("待审核", pending.statusText)
        assertEquals("状态待确认", RoadReportItem("3", "t", "", "", null).statusText)
    }
}
