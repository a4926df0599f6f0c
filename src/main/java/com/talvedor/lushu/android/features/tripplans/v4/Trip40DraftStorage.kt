/*
 * Storage contract for trip drafts; base-snapshot methods default to no base and a plain write.
 */
package com.talvedor.lushu.android.features.tripplans.v4

interface Trip40DraftStorage {
    fun read(id:String):Trip40Plan?
    fun readBase(id:String):Trip40Plan? = null
    fun write(id:String, plan:Trip40Plan)
    /**
     * By default the base is ignored and only the plan is written.
     */
    fun writeWithBase(id:String, plan:Trip40Plan, base:Trip40Plan) = write(id, plan)
    fun remove(id:String)
}
