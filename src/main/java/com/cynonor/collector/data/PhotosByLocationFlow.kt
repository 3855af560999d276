package com.cynonor.collector.data

import com.cynonor.collector.data.local.SpecimenPhotoEntity
import com.cynonor.collector.domain.model.SpecimenPhoto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps a photo list to the photo with the smallest takenAt for each location. */
class PhotosByLocationFlow(
    private val source: Flow<List<SpecimenPhotoEntity>>,
) : Flow<Map<String, SpecimenPhoto>> {
    /**
     * Each list from source yields exactly one map, so every database change re-emits the whole
     * map.
     */
    override suspend fun collect(collector: FlowCollector<Map<String, SpecimenPhoto>>) =
        source.collect(PhotosByLocationCollector(collector))
}
