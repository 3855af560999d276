package com.cynonor.collector.data

import com.cynonor.collector.data.local.CollectionRecordEntity
import com.cynonor.collector.domain.model.CollectionRecord
import kotlinx.coroutines.flow.FlowCollector

class RecordsMapCollector(
    private val unsafeFlow: FlowCollector<List<CollectionRecord>>
) : FlowCollector<List<CollectionRecordEntity>> {
    override suspend fun emit(value: List<CollectionRecordEntity>) {
        // Maps one to one and keeps order, so an empty list emits an empty list.
        unsafeFlow.emit(value.map { it.toDomain() })
    }
}
