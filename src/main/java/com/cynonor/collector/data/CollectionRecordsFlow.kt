package com.cynonor.collector.data

import com.cynonor.collector.data.local.CollectionRecordEntity
import com.cynonor.collector.domain.model.CollectionRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted list of stored entities to the list of domain records.
 */
class CollectionRecordsFlow(
    private val flow: Flow<List<CollectionRecordEntity>>,
) : Flow<List<CollectionRecord>> {
    /**
     * Each collect call wraps the downstream collector anew, so every collector gets its own
     * mapping pass over every list.
     */
    override suspend fun collect(collector: FlowCollector<List<CollectionRecord>>) {
        val collectionRecordsFlow = CollectionRecordsFlowCollector(
            collector = collector,
        )
        flow.collect(
            collector = collectionRecordsFlow,
        )
    }
}
