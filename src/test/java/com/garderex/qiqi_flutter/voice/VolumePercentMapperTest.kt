package com.garderex.qiqi_flutter.voice

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rule: percent and stream steps convert by truncation, clamped, and a stream without steps is 0. */
@RunWith(RobolectricTestRunner::class)
class VolumePercentMapperTest {
    @Test
    fun percentAndStepsConvertByTruncation() {
        assertEquals(7, VolumePercentMapper.percentToRaw(50, 15))
        assertEquals(46, VolumePercentMapper.rawToPercent(7, 15))
        assertEquals(15, VolumePercentMapper.percentToRaw(130, 15))
        assertEquals(100, VolumePercentMapper.rawToPercent(20, 15))
        assertEquals(0, VolumePercentMapper.percentToRaw(50, 0))
        assertEquals(0, VolumePercentMapper.rawToPercent(3, 0))
    }
}
