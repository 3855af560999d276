/*
 * Wraps a downstream collector so that each emitted record list is narrowed to one location and
 * sorted with SessionSpecimensComparator before it is forwarded.
 */
package com.cynonor.collector.ui.viewmodel

import com.cynonor.collector.domain.model.CollectionRecord

import kotlinx.coroutines.flow.FlowCollector

class SessionSpecimensCollector(
    val locationId: String,
    private val collector: FlowCollector<List<CollectionRecord>>
) : FlowCollector<List<CollectionRecord>> {

    override suspend fun emit(value: List<CollectionRecord>) {
        val filtered = value.filter { it.locationId == locationId }
        // A list with no matching records is still forwarded as an empty list.
        collector.emit(filtered.sortedWith(SessionSpecimensComparator()))
    }
}
