/*
 * Picks Bluetooth runtime permissions by API level: from 31, discovery needs CONNECT and SCAN and
 * connecting needs CONNECT; below 31, discovery needs fine location and connecting needs none.
 */
package com.cynonor.collector.ui.permissions

import android.Manifest
import android.os.Build

fun bluetoothDiscoveryRuntimePermissions(): List<String> =
    if (Build.VERSION.SDK_INT >= 31) {
        listOf(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN
        )
    } else {
        listOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

fun bluetoothConnectRuntimePermissions(): List<String> =
    if (Build.VERSION.SDK_INT >= 31) {
        listOf(Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        emptyList()
    }

fun requiresBluetoothRuntimePermission(): Boolean = Build.VERSION.SDK_INT >= 31
