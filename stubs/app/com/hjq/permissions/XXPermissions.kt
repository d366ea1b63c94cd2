// Replacement for the XXPermissions library (not served by the registries): the members this app
// calls. MANAGE_EXTERNAL_STORAGE is Environment.isExternalStorageManager() on Android 11+ and the
// storage runtime permission below; any other permission is the runtime grant.
package com.hjq.permissions

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

class XXPermissions private constructor(private val fragment: Fragment) {

    private var permissions: MutableList<String> = mutableListOf()

    fun permission(permissions: MutableList<String>) = apply { this.permissions = permissions }

    /**
     * Reports onGranted at once when every permission is held. Otherwise it asks: the system's
     * all-files-access page for MANAGE_EXTERNAL_STORAGE on Android 11+, the runtime dialog for the
     * rest, and on return reports onGranted or onDenied by the state then.
     */
    fun request(callback: OnPermissionCallback) {
        val context = fragment.requireContext()
        if (isGranted(context, permissions)) {
            callback.onGranted(permissions, true)
            return
        }
        val request = RequestFragment()
        request.permissions = permissions
        request.callback = callback
        fragment.childFragmentManager.beginTransaction().add(request, null).commit()
    }

    /** Asks once for its permissions when it is created, reports, then removes itself. */
    class RequestFragment : Fragment() {
        var permissions: MutableList<String> = mutableListOf()
        var callback: OnPermissionCallback? = null

        private val settingsLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { report() }
        private val runtimeLauncher =
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { report() }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                permissions.contains(Permission.MANAGE_EXTERNAL_STORAGE)
            ) {
                settingsLauncher.launch(
                    Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                        .setData(Uri.parse("package:" + requireContext().packageName))
                )
            } else {
                runtimeLauncher.launch(permissions.map(::runtimePermission).toTypedArray())
            }
        }

        private fun report() {
            val granted = isGranted(requireContext(), permissions)
            if (granted) callback?.onGranted(permissions, true) else callback?.onDenied(permissions, false)
            parentFragmentManager.beginTransaction().remove(this).commit()
        }
    }

    companion object {
        fun with(fragment: Fragment) = XXPermissions(fragment)

        fun isGranted(context: Context, permissions: List<String>): Boolean = permissions.all {
            if (it == Permission.MANAGE_EXTERNAL_STORAGE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Environment.isExternalStorageManager()
            } else {
                ContextCompat.checkSelfPermission(context, runtimePermission(it)) ==
                        PackageManager.PERMISSION_GRANTED
            }
        }

        private fun runtimePermission(permission: String) =
            if (permission == Permission.MANAGE_EXTERNAL_STORAGE) Manifest.permission.WRITE_EXTERNAL_STORAGE else permission
    }
}
