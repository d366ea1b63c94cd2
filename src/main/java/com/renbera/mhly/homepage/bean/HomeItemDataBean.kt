/*
 * Holds a home entry's image string, name and type, and parcels them as three strings in that
 * fixed order. writeToParcel and CREATOR.createFromParcel must keep the same sequence, because a
 * Parcel returns values by position, not by property name.
 */
package com.renbera.mhly.homepage.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 首页数据实体类
 * 通过data class实现，可以自动生成equals/hashCode/toString/copy等方法
 * 实现Parcelable接口
 * 
 * @property imaeg 项目图片
 * @property name 项目的名称或标题文本
 * @property type 项目的类型标识
 */
data class HomeItemDataBean(
    val imaeg: String, // 项目图片
    val name: String, // 项目的名称或标题文本
    val type: String // 项目的类型标识
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<HomeItemDataBean> {
            // Each !! relies on writeToParcel having written a non-null property in the same slot.
            override fun createFromParcel(parcel: Parcel): HomeItemDataBean {
                return HomeItemDataBean(
                    imaeg = parcel.readString()!!,
                    name = parcel.readString()!!,
                    type = parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<HomeItemDataBean?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(imaeg)
        parcel.writeString(name)
        parcel.writeString(type)
    }
}
