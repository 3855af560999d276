package com.obvovan.sdk.lmprinter

import com.obvovan.ptouch.sdk.JNIUtil
import com.obvovan.ptouch.sdk.PrinterInfo
import com.obvovan.ptouch.sdk.PrinterModelSpecImpl
import com.obvovan.sdk.lmprinter.setting.PTPrintSettings
import com.obvovan.sdk.lmprinter.setting.QLPrintSettings
import org.json.JSONException
import org.json.JSONObject

/**
 * Printer model spec
 * @param printerModel printer model
 */
class PrinterModelSpec(val printerModel: PrinterModel) {
    private val supportedLegacyPaperIDListKey = "SupportedLegacyPaperIDListKey"
    /**
     * The spec is parsed once at construction, so an unparsable spec string fails here with a
     * JSONException. Every property below then reads from this object on each access.
     */
    private val _specJson: JSONObject = JSONObject(PrinterModelSpecImpl.getPrintSpecStaticSpec(printerModel.convertPrinterModel()))

    /**
     * Printer dpi in horizontal. The unit is count/inch
     */
    val xdpi: Double get() = getDoubleValue("ModelSpecLegacyXdpi")

    /**
     * Printer dpi in vertical. The unit is count/inch
     */
    val ydpi: Double get() = getDoubleValue("ModelSpecLegacyYdpi")
    /**
     * A missing or non-numeric key gives 0.0 instead of throwing, so an absent dpi looks the same
     * as a zero dpi.
     */
    fun getDoubleValue(key: String): Double {
        return try {
            _specJson.getDouble(key)
        } catch (_: JSONException) {
            0.0
        }
    }

    /**
     * Model code of the printer model
     */
    val modelCode: Int get() = getIntValue("ModelSpecLegacyModelCode")

    /**
     * Series code of the printer model
     */
    val seriesCode: Int get() = getIntValue("ModelSpecLegacySeriesCode")

    /**
     * Is supported PT label
     */
    private val isPTLabelSupported: Boolean get() = seriesCode == 0x30 || seriesCode == 0x41

    /**
     * Is supported QL label
     */
    private val isQLLabelSupported: Boolean get() = seriesCode == 0x34

    /**
     * A missing key gives 0, which matches neither the PT nor the QL series check.
     */
    fun getIntValue(key: String): Int {
        return try {
            _specJson.getInt(key)
        } catch (_: JSONException) {
            0
        }
    }

    /**
     * Get the supported QL labels
     */
    val supportedQLLabels: Array<QLPrintSettings.LabelSize> get() {
        // Models outside series 0x34 get an empty array without the paper ID list being read.
        if (!isQLLabelSupported)
            return emptyArray()

        val paperIds: ArrayList<Int> = getIntListValue(supportedLegacyPaperIDListKey)
        // IDs with no matching QL label size map to null and are dropped, so the result can be
        // shorter than the ID list.
        val labelSizes: List<QLPrintSettings.LabelSize?> = paperIds.map {
            MediaInfo.transQLLabelSize(it)
        }
        return labelSizes.filterNotNull().toTypedArray()
    }

    /**
     * Get the supported PT labels
     */
    val supportedPTLabels: Array<PTPrintSettings.LabelSize> get() {
        if (!isPTLabelSupported)
            return emptyArray()

        val paperIds: ArrayList<Int> = getIntListValue(supportedLegacyPaperIDListKey)
        val labelSizes: List<PTPrintSettings.LabelSize?> = paperIds.map {
            MediaInfo.transPTLabelSize(it)
        }
        return labelSizes.filterNotNull().toTypedArray()
    }

    /**
     * A missing or non-array key gives an empty list, so both label getters return empty arrays.
     */
    private fun getIntListValue(key: String): ArrayList<Int> {
        return try {
            val array = _specJson.getJSONArray(key)
            JNIUtil.JSONArrayDeserialize(Int::class.java, array.toString(),null)
        } catch (_: JSONException) {
            arrayListOf()
        }

    }
    /**
     * Get the whole value of the printer model spec as JSON format data
     */
    val rawData: JSONObject get() = _specJson
}
