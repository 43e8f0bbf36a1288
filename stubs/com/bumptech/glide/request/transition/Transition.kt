// Stand-in for Glide's Transition; the stand-in Glide delivers resources without one.
package com.bumptech.glide.request.transition

interface Transition<R>
