package com.garlatro.android.data.models

/**
 * The device data that the page asks for through the bridge's getData.
 */
class DataSharingModel {
    /**
     * Every field stays null until set; the page reads them as JSON keys.
     */
    var appVersion: String? = null
    var manufacturer: String? = null
    var model: String? = null
    var os: String? = null
    var deviceId: String? = null
    var gcmToken: String? = null
    var osVersion: String? = null
}
