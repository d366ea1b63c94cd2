/*
 * Bundles update information (status, version, note and download path) with ad slot IDs and an ad
 * count into one Parcelable value. writeToParcel writes status first, then eight strings, then
 * adNum last, and CREATOR reads that same sequence back. No property has a default, so every value
 * must be supplied when building one.
 */
package com.renbera.mhly.homepage.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 应用升级信息实体类
 * 用于表示应用版本更新信息，包括版本号、更新说明、下载链接等
 * 同时包含广告配置相关字段
 * 
 * 使用data class实现，自动生成equals/hashCode/toString/copy等方法
 * 实现Parcelable接口
 */
data class UpgradeBean(
    /**
     * 升级状态标识
     */
    val status: Int,
    
    /**
     * 最新版本号
     */
    val version: String,
    
    /**
     * 版本更新说明
     */
    val versionNote: String,
    
    /**
     * 应用下载地址
     */
    val pathUrl: String,
    
    /**
     * 广告应用ID
     */
    val adId: String,
    
    /**
     * 启动页广告位ID
     */
    val splashAd: String,
    
    /**
     * 激励视频广告位ID
     */
    val rewardAd: String,
    
    /**
     * 信息流广告位ID
     */
    val feedAd: String,
    
    /**
     * 屏幕广告位ID
     */
    val screenAd: String,
    
    /**
     * 广告次数配置
     */
    val adNum: Int
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UpgradeBean> {
            // Reading is purely positional: swapping two of the eight string reads would place,
            // for example, the splash ad ID into rewardAd with no error, since all are strings.
            override fun createFromParcel(parcel: Parcel): UpgradeBean {
                return UpgradeBean(
                    status = parcel.readInt(),
                    version = parcel.readString()!!,
                    versionNote = parcel.readString()!!,
                    pathUrl = parcel.readString()!!,
                    adId = parcel.readString()!!,
                    splashAd = parcel.readString()!!,
                    rewardAd = parcel.readString()!!,
                    feedAd = parcel.readString()!!,
                    screenAd = parcel.readString()!!,
                    adNum = parcel.readInt()
                )
            }

            // Parcel uses this to create an array of the requested size, filled with nulls, before
            // it adds the unparceled elements.
            override fun newArray(size: Int): Array<UpgradeBean?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int = 0

    /**
     * This order defines the parcel layout, so a new property has to be written and read at the
     * same position in both places.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(status)
        parcel.writeString(version)
        parcel.writeString(versionNote)
        parcel.writeString(pathUrl)
        parcel.writeString(adId)
        parcel.writeString(splashAd)
        parcel.writeString(rewardAd)
        parcel.writeString(feedAd)
        parcel.writeString(screenAd)
        parcel.writeInt(adNum)
    }
}
