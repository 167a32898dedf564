package com.norneren.chat

import android.app.Application
import android.os.Build
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import com.norneren.chat.ui.theme.AppTheme

/** Application-scoped singletons. */
class NorneRenChatApplication : Application(), ImageLoaderFactory {
    lateinit var session: Session
    override fun onCreate() {
        super.onCreate()
        // Apply the saved appearance theme before any Activity composes.
        AppTheme.load(this)
        // Reading session before onCreate throws, since it is lateinit.
        session = Session(this)
    }

    // Coil: register animated image decoders so animated images render wherever images show.
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .components {
            // The ImageDecoder-based decoder needs API 28. Older devices fall back to GifDecoder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) add(ImageDecoderDecoder.Factory())
            else add(GifDecoder.Factory())
        }
        .build()
}
