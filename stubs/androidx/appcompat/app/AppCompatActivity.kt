// Stand-in for androidx AppCompatActivity: the platform Activity, with registerForActivityResult
// for the one contract the app uses, RequestPermission.
package androidx.appcompat.app

import android.app.Activity
import android.content.pm.PackageManager

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

open class AppCompatActivity : Activity() {
    private val permissionCallbacks = mutableListOf<(Boolean) -> Unit>()

    /** Can be called while the activity is constructed; the request code is the callback's index. */
    fun registerForActivityResult(
        contract: ActivityResultContracts.RequestPermission,
        callback: (Boolean) -> Unit
    ): ActivityResultLauncher<String> {
        // Unlike androidx, which throws once the activity is started, this registers at any time.
        val requestCode = permissionCallbacks.size
        permissionCallbacks.add(callback)
        return ActivityResultLauncher { permission -> requestPermissions(arrayOf(permission), requestCode) }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionCallbacks.getOrNull(requestCode)
            ?.invoke(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }
}
