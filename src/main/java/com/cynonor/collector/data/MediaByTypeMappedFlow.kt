package com.cynonor.collector.data

import com.cynonor.collector.data.local.SpecimenPhotoEntity
import com.cynonor.collector.domain.model.SpecimenPhoto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MediaByTypeMappedFlow(
    private val upstream: Flow<List<SpecimenPhotoEntity>>
) : Flow<List<SpecimenPhoto>> {
    override suspend fun collect(collector: FlowCollector<List<SpecimenPhoto>>) {
        // Mapping runs per emission, so every upstream list is converted again in full.
        upstream.collect { value -> collector.emit(value.map { it.toDomain() }) }
    }
}
