/*
 * Chooses which POIs of one day get a pin and which get a chip, and returns an id set for each.
 * select sorts candidates into three tiers by a normalized type code. fillByTiers then spends the
 * pin budget tier by tier, using segmentAndTakeHeads to sample evenly within each tier. The chip
 * pass runs the same fill over the tiers with pinned candidates removed, so no pinned candidate is
 * also picked as a chip.
 */
package com.talvedor.lushu.android.core.map

/**
 * 同一天行程的 POI 标注预算：决定哪些 POI 显示为贴纸（pin）、哪些只显示为圈圈（chip）。
 * 候选按 poi_type 分为三层：[PRIMARY_TYPES] → [SECONDARY_TYPES] → 其余。
 * 先按层级填满贴纸预算，圈圈只在剩余候选中按同样的层级填充。
 */
internal object DayMapPoiBudget {
    private val PRIMARY_TYPES = setOf("01", "02")
    private val SECONDARY_TYPES = setOf("03", "04")

    data class Selection(
        val pinIds: Set<String>,
        val chipIds: Set<String>,
    )

    /**
     * [candidatesInOrder] 应已按重要性降序排列；各层内部保持这一顺序。
     * [pinBudget] 与 [chipBudget] 分别为贴纸与圈圈的数量上限。
     */
    fun select(
        candidatesInOrder: List<PoiBudgetCandidate>,
        pinBudget: Int,
        chipBudget: Int,
    ): Selection {
        if (candidatesInOrder.isEmpty() || (pinBudget <= 0 && chipBudget <= 0)) {
            return Selection(emptySet(), emptySet())
        }
        fun typeTier(candidate: PoiBudgetCandidate): Int {
            // Trimming and left-padding to two characters turns a type like " 3" into "03" (tier
            // 1), while longer codes such as "001" stay as they are and fall to tier 2.
            val code = candidate.poiType.trim().padStart(2, '0')
            return when {
                code in PRIMARY_TYPES -> 0
                code in SECONDARY_TYPES -> 1
                else -> 2
            }
        }
        // groupBy keeps input order within each tier, so importance order survives, and a tier
        // with no members becomes an empty list.
        val byTier = candidatesInOrder.groupBy { typeTier(it) }
        val orderedTiers = listOf(byTier[0].orEmpty(), byTier[1].orEmpty(), byTier[2].orEmpty())

        val pinned = fillByTiers(orderedTiers, pinBudget)
        val pinnedIds = pinned.toSet()
        // 圈圈只从未被选为贴纸的候选中挑选
        val chipped = fillByTiers(orderedTiers.map { tier -> tier.filterNot { it in pinnedIds } }, chipBudget)
        // Ids are collected into sets, so candidates that share an id count once and pinIds can
        // hold fewer entries than the candidates pinned.
        return Selection(
            pinIds = pinned.map { it.id }.toSet(),
            chipIds = chipped.map { it.id }.toSet(),
        )
    }

    /**
     * 按 [tiers] 的顺序逐层填充，直到用完 [budget]；
     * 每层内部用等间距抽样取剩余预算个成员。
     */
    private fun fillByTiers(
        tiers: List<List<PoiBudgetCandidate>>,
        budget: Int,
    ): List<PoiBudgetCandidate> {
        val taken = ArrayList<PoiBudgetCandidate>()
        for (pool in tiers) {
            // A zero or negative budget ends the loop at once and yields an empty list.
            val remaining = budget - taken.size
            if (remaining <= 0) break
            taken.addAll(segmentAndTakeHeads(pool, remaining))
        }
        return taken
    }

    // 把 pool 均分为 budget 段，取每段的首个成员
    private fun segmentAndTakeHeads(
        pool: List<PoiBudgetCandidate>,
        budget: Int,
    ): List<PoiBudgetCandidate> {
        if (budget <= 0 || pool.isEmpty()) return emptyList()
        if (pool.size <= budget) return pool
        val basePer = pool.size / budget
        val extra = pool.size % budget
        val result = ArrayList<PoiBudgetCandidate>(budget)
        var start = 0
        repeat(budget) { index ->
            // 前 extra 段各多承载 1 个成员
            result.add(pool[start])
            // Example: 7 candidates with budget 3 give basePer 2 and extra 1, so heads are taken
            // at indices 0, 3 and 5.
            start += basePer + if (index < extra) 1 else 0
        }
        return result
    }
}
