/*
 * Holds one comic's display data and lets Android pass it between components through a Parcel.
 * writeToParcel emits the eleven fields in constructor order, and CREATOR.createFromParcel reads
 * them back in exactly that order, so the two sequences must be changed together. Every property
 * has a default, so ComicBean() gives empty strings, zero numbers and an empty tag list.
 */
package com.renbera.mhly.homepage.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 漫画信息实体类
 * 表示漫画的基本信息，如标题、封面、类型、作者等
 * 
 * 使用data class自动生成equals/hashCode/toString/copy等方法
 * 实现Parcelable接口
 */
data class ComicBean(
    // 漫画唯一标识符
    val id: String = "",
    // 漫画标题
    val title: String = "",
    // 漫画作者名称
    val author: String = "",
    // 漫画封面图片URL
    val coverUrl: String = "",
    // 热度数值
    val heatValue: Int = 0,
    // 热度描述文本
    val heatDesc: String = "",
    // 漫画类型：0=未知, 1=男, 2=女
    val type: Int = 0,
    // 漫画标签列表
    val tags: List<String> = emptyList(),
    // 最新章节信息文本
    val updateChapter: String = "",
    // 收藏数量文本
    val favoriteCount: String = "",
    // 简介文本
    val description: String = ""
) : Parcelable {
    // 性别/定向类型常量
    companion object {
        /**
         * The default type of 0 equals TYPE_UNKNOWN, so a bean built without a type counts as
         * unknown.
         */
        const val TYPE_UNKNOWN = 0
        const val TYPE_MALE = 1
        const val TYPE_FEMALE = 2
        
        @JvmField
        val CREATOR = object : Parcelable.Creator<ComicBean> {
            // Parcel values are read by position: each read takes the next written value, so this
            // list must mirror writeToParcel. The !! calls hold because writeToParcel only ever
            // writes non-null strings and a non-null list.
            override fun createFromParcel(parcel: Parcel): ComicBean {
                return ComicBean(
                    id = parcel.readString()!!,
                    title = parcel.readString()!!,
                    author = parcel.readString()!!,
                    coverUrl = parcel.readString()!!,
                    heatValue = parcel.readInt(),
                    heatDesc = parcel.readString()!!,
                    type = parcel.readInt(),
                    tags = parcel.createStringArrayList()!!,
                    updateChapter = parcel.readString()!!,
                    favoriteCount = parcel.readString()!!,
                    description = parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<ComicBean?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int = 0

    /**
     * Two ints sit among the strings (heatValue fifth, type seventh), so inserting a field
     * anywhere shifts every later read unless createFromParcel changes at the same spot.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(author)
        parcel.writeString(coverUrl)
        parcel.writeInt(heatValue)
        parcel.writeString(heatDesc)
        parcel.writeInt(type)
        // Pairs with createStringArrayList in createFromParcel; an empty tag list comes back as an
        // empty list.
        parcel.writeStringList(tags)
        parcel.writeString(updateChapter)
        parcel.writeString(favoriteCount)
        parcel.writeString(description)
    }
}
