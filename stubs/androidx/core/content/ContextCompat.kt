// Stand-in for androidx ContextCompat: hands on to the platform Context.
package androidx.core.content

import android.content.Context

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkSelfPermission(permission)

    fun getColor(context: Context, id: Int): Int = context.getColor(id)
}
