/*
 * Checks under Robolectric that ComicBean, HomeItemBean, HomeItemDataBean and UpgradeBean each
 * equal themselves after being written to a Parcel and read back through their CREATOR.
 */
package com.renbera.mhly.homepage.bean

import android.os.Parcel
import android.os.Parcelable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BeanParcelTest {
    private fun <T : Parcelable> roundTrip(bean: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        bean.writeToParcel(parcel, 0)
        // Rewinds to the start so createFromParcel reads the fields that writeToParcel just
        // appended; without this, reading begins at the end and finds no data.
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun beansComeBackEqualFromAParcel() {
        val comic = ComicBean("7", "星际漫游", "刘慈欣 著", "https://x/7.png", 1970000, "197万热度", 1,
            listOf("科幻", "未来"), "200话", "18.5万收藏", "简介")
        assertEquals(comic, roundTrip(comic, ComicBean.CREATOR))
        val withImage = HomeItemBean(5, "name", "12:00")
        assertEquals(withImage, roundTrip(withImage, HomeItemBean.CREATOR))
        // A null first field must come back as null for equality to hold.
        val noImage = HomeItemBean(null, "name", "12:00")
        assertEquals(noImage, roundTrip(noImage, HomeItemBean.CREATOR))
        val data = HomeItemDataBean("img", "name", "type")
        assertEquals(data, roundTrip(data, HomeItemDataBean.CREATOR))
        val upgrade = UpgradeBean(1, "2.0", "note", "https://x/app.apk", "ad", "splash", "reward", "feed", "screen", 3)
        assertEquals(upgrade, roundTrip(upgrade, UpgradeBean.CREATOR))
    }
}
