/*
 * Keeps a bounded undo/redo history of trip plans, with each stack entry pairing an earlier plan
 * with its change label. apply pushes onto the undo stack and clears redo, while undo and redo
 * move current between the two stacks.
 */
package com.talvedor.lushu.android.features.tripplans.v4

class Trip40History(initial: Trip40Plan) {
    var current: Trip40Plan = initial
        private set
    private val undo = ArrayDeque<Pair<Trip40Plan, String>>()
    private val redo = ArrayDeque<Pair<Trip40Plan, String>>()

    val canUndo: Boolean get() = undo.isNotEmpty()
    val canRedo: Boolean get() = redo.isNotEmpty()
    val undoLabel: String get() = undo.lastOrNull()?.second.orEmpty()
    val redoLabel: String get() = redo.lastOrNull()?.second.orEmpty()

    fun apply(next: Trip40Plan, label: String = "更改行程") {
        // An equal plan is ignored, so a no-op edit neither adds an undo step nor clears redo.
        if (next == current) return
        undo.addLast(current to label)
        // Keep at most 50 undo steps
        if (undo.size > 50) undo.removeFirst()
        current = next
        redo.clear()
    }

    fun undo() {
        if (!canUndo) return
        val (plan, label) = undo.removeLast()
        redo.addLast(current to label)
        current = plan
    }

    fun redo() {
        if (!canRedo) return
        val (plan, label) = redo.removeLast()
        undo.addLast(current to label)
        current = plan
    }
}
