// Stand-in for the vendor's printer SDK and device (com.obvovan.sdk.lmprinter): see StandInPrinters.kt.
package com.obvovan.sdk.lmprinter

/** How long a BLE search runs before [PrinterSearcher.startBLESearch] returns. */
class BLESearchOption(val searchDuration: Double)
