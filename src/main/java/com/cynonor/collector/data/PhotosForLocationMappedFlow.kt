package com.cynonor.collector.data

import com.cynonor.collector.data.local.SpecimenPhotoEntity
import com.cynonor.collector.domain.model.SpecimenPhoto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PhotosForLocationMappedFlow(
    private val upstream: Flow<List<SpecimenPhotoEntity>>
) : Flow<List<SpecimenPhoto>> {
    override suspend fun collect(collector: FlowCollector<List<SpecimenPhoto>>) {
        // Nothing is cached between collectors: each gets its own upstream subscription and mapped
        // lists.
        upstream.collect { value -> collector.emit(value.map { it.toDomain() }) }
    }
}
