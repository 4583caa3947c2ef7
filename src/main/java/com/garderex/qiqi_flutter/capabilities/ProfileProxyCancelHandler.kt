package com.garderex.qiqi_flutter.capabilities

// Cancellation of the profile proxy request needs no cleanup.
internal object ProfileProxyCancelHandler : (Throwable?) -> Unit {
    /**
     * The cancellation cause is ignored and nothing is released.
     */
    override fun invoke(cause: Throwable?) = Unit
}
