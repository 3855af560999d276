package com.cynonor.collector.service

/**
 * ハンズフリーボタンが発行するコマンド一覧。
 */
sealed class HfCommand {
    /** 写真カメラを開く */
    object OpenCamera : HfCommand()

    /** ビデオ録画を開始する */
    object StartVideoRecording : HfCommand()

    /** オーディオ録画を開始する */
    object StartAudioRecording : HfCommand()

    /** 新しい位置を記録する */
    object NewLocation : HfCommand()

    /** 新しい個体を追加 */
    object AddSpecimen : HfCommand()

    /** 繰り返す */
    object Repeat : HfCommand()

    /** タイマーを開始する */
    data class StartTimer(val minutes: Int) : HfCommand()

    /** 個体番号を読み上げる */
    object AnnounceSpecimenNumber : HfCommand()

    /** 距離を読み上げる */
    object AnnounceDistance : HfCommand()

    /** 個体用にカメラを開く */
    object OpenCameraForSpecimen : HfCommand()

    /** 位置用にカメラを開く */
    object OpenCameraForLocation : HfCommand()

    /** フラッシュライトをON/OFF切替える */
    object ToggleFlashlight : HfCommand()

    /** ステータスを読み上げる */
    object AnnounceStatus : HfCommand()

    /** タイマー残り時間を読み上げる */
    object AnnounceTimerRemaining : HfCommand()

    /** セッションを終了する */
    object EndSession : HfCommand()

    /** ルートログを開始する */
    object StartRouteLog : HfCommand()

    /** ルートログを停止する */
    object StopRouteLog : HfCommand()

    /** カスタムフィールドに値を設定する */
    data class SetCustomField(val fieldName: String, val value: String) : HfCommand()

    /** メモを設定する */
    data class SetNotes(val text: String) : HfCommand()
}
