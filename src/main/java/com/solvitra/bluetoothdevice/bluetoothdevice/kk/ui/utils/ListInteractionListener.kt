/*
 * Generic listener through which a list reports item, find and connect clicks and signals when
 * loading starts and ends.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.utils

interface ListInteractionListener<T> {
    fun onItemClick(item: T, position: Int)
    fun onFindButtonClicked(item: T)
    fun onConnectItemClick(item: T)
    fun startLoading()
    fun endLoadingWithDialog(show: Boolean, item: T)
    fun endLoading(show: Boolean)
}
