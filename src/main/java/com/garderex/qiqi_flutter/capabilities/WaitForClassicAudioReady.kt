package com.garderex.qiqi_flutter.capabilities

import kotlinx.coroutines.delay

internal suspend fun waitForClassicAudioReadyDelay() {
    // Suspends for 500 ms before the caller continues, without blocking the thread.
    delay(500L)
}
