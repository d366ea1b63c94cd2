/*
 * Carries a home list entry whose icon resource ID may be absent, and parcels it with a presence
 * flag written before the ID. writeToParcel and CREATOR must agree on that flag layout and on the
 * field order that follows it.
 */
package com.renbera.mhly.homepage.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 首页列表项实体类
 * 通过data class实现，可以自动生成equals/hashCode/toString/copy等方法
 * 实现Parcelable接口
 * 
 * @property image 首页项目的图标资源ID，可为null
 * @property name 首页项目的名称文本
 * @property time 首页项目的时间文本
 */
data class HomeItemBean(
    val image: Int?, // 项目的图标资源ID
    val name: String, // 项目的名称文本
    val time: String // 项目的时间文本
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<HomeItemBean> {
            override fun createFromParcel(parcel: Parcel): HomeItemBean {
                // The flag is read first, and only a non-zero flag triggers a second readInt for
                // the ID. An item with image 42 travels as 1, 42, then name and time, while a null
                // image travels as 0, then name and time.
                return HomeItemBean(
                    image = if (parcel.readInt() == 0) null else parcel.readInt(), // 先读取是否存在的标记
                    name = parcel.readString()!!,
                    time = parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<HomeItemBean?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // 写入标记：0表示null，1表示后面跟着图标ID
        if (image == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(image)
        }
        // name and time follow the optional ID, so they land in the right slot only if the flag
        // logic above stays symmetric.
        parcel.writeString(name)
        parcel.writeString(time)
    }
}
