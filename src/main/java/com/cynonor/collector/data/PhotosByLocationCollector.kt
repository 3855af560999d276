package com.cynonor.collector.data

import com.cynonor.collector.data.local.SpecimenPhotoEntity
import com.cynonor.collector.domain.model.SpecimenPhoto
import kotlinx.coroutines.flow.FlowCollector

class PhotosByLocationCollector(private val collector: FlowCollector<Map<String, SpecimenPhoto>>) :
    FlowCollector<List<SpecimenPhotoEntity>> {
    override suspend fun emit(value: List<SpecimenPhotoEntity>) {
        // groupBy never makes empty groups, so the !! cannot throw; on equal takenAt the
        // earliest-listed photo wins.
        collector.emit(value.groupBy { it.locationId }
            .mapValues { (_, p) -> p.minByOrNull { it.takenAt }!!.toDomain() })
    }
}
