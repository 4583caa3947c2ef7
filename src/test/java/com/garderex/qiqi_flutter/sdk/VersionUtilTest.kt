/*
 * Checks that VersionUtil returns the version and compile time held in the dialog SDK's generated
 * BuildConfig.
 */
package com.garderex.qiqi_flutter.sdk

import com.velriria.multimodal_dialog.util.VersionUtil
import com.velriria.multimodal_dialog_sdk.BuildConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** VersionUtil reports the dialog SDK's own build version and compile time. */
@RunWith(RobolectricTestRunner::class)
class VersionUtilTest {
    @Test
    fun versionMatchesTheSdkBuild() {
        // Both expected values come from the same build configuration.
        assertEquals(BuildConfig.MULTI_SDK_VERSION, VersionUtil.getVersion())
        assertEquals(BuildConfig.COMPILE_TIME, VersionUtil.getCompileTime())
    }
}
