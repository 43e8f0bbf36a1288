// Stand-in for Glide: reads the image at a URI off the main thread, decodes it with BitmapFactory
// and hands the bitmap to the target on the main looper; a failed read or decode hands on nothing.
package com.bumptech.glide

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper

import com.bumptech.glide.request.target.CustomTarget

import java.net.URL

object Glide {
    fun with(context: Context) = RequestManager()
}

class RequestManager {
    fun asBitmap() = RequestBuilder()
}

class RequestBuilder {
    private var uri: Uri? = null

    fun load(uri: Uri?): RequestBuilder {
        this.uri = uri
        return this
    }

    fun into(target: CustomTarget<Bitmap>) {
        val mainHandler = Handler(Looper.getMainLooper())
        Thread {
            val bitmap = try {
                URL(uri.toString()).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                null
            }
            // On failure nothing is called, where Glide would call onLoadFailed.
            if (bitmap != null) mainHandler.post { target.onResourceReady(bitmap, null) }
        }.start()
    }
}
