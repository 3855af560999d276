package com.cynonor.collector.data

import com.cynonor.collector.data.local.CollectionRecordEntity
import com.cynonor.collector.domain.model.CollectionRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RecordsMapFlow(
    private val source: Flow<List<CollectionRecordEntity>>
) : Flow<List<CollectionRecord>> {
    /**
     * Each collect starts its own collection of source, and one mapped list goes downstream per
     * source emission.
     */
    override suspend fun collect(collector: FlowCollector<List<CollectionRecord>>) {
        source.collect(RecordsMapCollector(collector))
    }
}
