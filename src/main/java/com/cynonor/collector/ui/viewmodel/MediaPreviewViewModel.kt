/*
 * Exposes the locationId and specimenId navigation arguments, plus the record for that locationId,
 * which is looked up in the repository and published as a StateFlow that starts as null.
 */
package com.cynonor.collector.ui.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynonor.collector.data.CollectionRepository
import com.cynonor.collector.domain.model.CollectionRecord
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

/**
 * 全画面メディアプレビュー用ViewModel。
 * locationIdに対応するレコード情報を提供する。
 */
@HiltViewModel
class MediaPreviewViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val repository: CollectionRepository
) : ViewModel() {

    /** 現在開いている写真のlocationId（ナビゲーション引数から取得） */
    val locationId: String = savedStateHandle["locationId"] ?: ""

    /** 表示対象のspecimenId（ナビゲーション引数から取得） */
    val specimenId: String = savedStateHandle["specimenId"] ?: ""

    /**
     * locationIdに対応するCollectionRecordを取得。
     * locationIdが空の場合はnullを流す。
     */
    val locationRecord: StateFlow<CollectionRecord?> = flow {
        // A blank id emits null without a query. Otherwise the first result of the lookup is
        // emitted once, or null when nothing matches, and kept while collected. Collection stops 5
        // seconds after the last subscriber leaves.
        if (locationId.isBlank()) { emit(null); return@flow }
        emit(repository.getByLocationId(locationId).firstOrNull())
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
}
