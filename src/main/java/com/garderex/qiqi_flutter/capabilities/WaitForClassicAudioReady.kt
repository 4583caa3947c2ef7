package com.garderex.qiqi_flutter.capabilities

internal suspend fun waitForClassicAudioReadyDelay() {
    // Blocks the calling thread for 500 ms before the caller continues.
    Thread.sleep(500L)
}
