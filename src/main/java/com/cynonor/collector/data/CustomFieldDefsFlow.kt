package com.cynonor.collector.data

import com.cynonor.collector.data.local.CustomFieldDefEntity
import com.cynonor.collector.domain.model.CustomFieldDef
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect

class CustomFieldDefsFlow(private val flow: Flow<List<CustomFieldDefEntity>>) : Flow<List<CustomFieldDef>> {
    override suspend fun collect(collector: FlowCollector<List<CustomFieldDef>>) {
        // Each list from the source is mapped whole to domain models; an empty list still emits an
        // empty list.
        flow.collect { entities -> collector.emit(entities.map { it.toDomain() }) }
    }
}
