// Stand-in for Glide's CustomTarget: where a loaded resource is delivered.
package com.bumptech.glide.request.target

import android.graphics.drawable.Drawable

import com.bumptech.glide.request.transition.Transition

abstract class CustomTarget<T> {
    abstract fun onResourceReady(resource: T, transition: Transition<in T>?)

    abstract fun onLoadCleared(placeholder: Drawable?)
}
