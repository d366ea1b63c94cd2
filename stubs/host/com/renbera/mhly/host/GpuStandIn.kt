// Stand-in for the GPU, a device that the Robolectric host does not have and that is not rebuilt:
// the host reports OpenGL ES 2.0 so that GPUImage(context) constructs, and GPUImage's off-screen
// PixelBuffer renders a blank bitmap of the asked size. ImageFilterManager then sees a black
// result and falls back to its input, as its own code says. Registered in robolectric.properties.
package com.renbera.mhly.host

import android.app.ActivityManager
import android.content.pm.ConfigurationInfo
import android.graphics.Bitmap
import android.opengl.GLSurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityManager

@Implements(ActivityManager::class)
class ShadowGlesActivityManager : ShadowActivityManager() {
    @Implementation
    override fun getDeviceConfigurationInfo(): ConfigurationInfo =
        ConfigurationInfo().apply { reqGlEsVersion = 0x20000 }
}

@Implements(className = "jp.co.cyberagent.android.gpuimage.PixelBuffer", isInAndroidSdk = false)
class ShadowPixelBuffer {
    private var width = 0
    private var height = 0

    @Implementation
    fun __constructor__(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    @Implementation
    fun setRenderer(renderer: GLSurfaceView.Renderer) {
    }

    @Implementation
    fun getBitmap(): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    @Implementation
    fun destroy() {
    }
}
