// Replacement for the XXPermissions library (not served by the registries): the members this app
// calls, asking the platform itself.
package com.hjq.permissions

object Permission {
    const val MANAGE_EXTERNAL_STORAGE = "android.permission.MANAGE_EXTERNAL_STORAGE"
}
