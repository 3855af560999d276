package com.cynonor.collector.data

import com.cynonor.collector.data.local.CollectionRecordEntity
import com.cynonor.collector.domain.model.CollectionRecord
import kotlinx.coroutines.flow.FlowCollector

class CollectionRecordsFlowCollector(
    private val collector: FlowCollector<List<CollectionRecord>>,
) : FlowCollector<List<CollectionRecordEntity>> {
    override suspend fun emit(value: List<CollectionRecordEntity>) {
        // Order and size are kept; an empty entity list still emits an empty domain list.
        val list = value
            .map { entity -> entity.toDomain() }
        collector.emit(list)
    }
}
