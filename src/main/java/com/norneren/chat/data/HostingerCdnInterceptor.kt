package com.norneren.chat.data

import okhttp3.Interceptor
import okhttp3.Response

/** Application interceptor for the CDN in front of the backends; requests pass through unchanged. */
object HostingerCdnInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}
