// Stand-in for androidx ActivityResultLauncher: starts the request that it was registered for.
package androidx.activity.result

/**
 * Only launch here; androidx's abstract class also has unregister and an options overload.
 */
fun interface ActivityResultLauncher<I> {
    fun launch(input: I)
}
