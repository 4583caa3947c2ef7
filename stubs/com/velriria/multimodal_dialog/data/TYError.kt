/*
 * Stand-in for the cloud dialog SDK's TYError: an error key and message, nothing more.
 */
package com.velriria.multimodal_dialog.data

class TYError(val key: Int, val message: String?)
