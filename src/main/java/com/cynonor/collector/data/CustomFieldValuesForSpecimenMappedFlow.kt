package com.cynonor.collector.data

import com.cynonor.collector.data.local.CustomFieldValueEntity
import com.cynonor.collector.domain.model.CustomFieldValue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CustomFieldValuesForSpecimenMappedFlow(
    private val upstream: Flow<List<CustomFieldValueEntity>>
) : Flow<List<CustomFieldValue>> {
    override suspend fun collect(collector: FlowCollector<List<CustomFieldValue>>) {
        upstream.collect { value -> collector.emit(value.map { it.toDomain() }) }
    }
}
