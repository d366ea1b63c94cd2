/*
 * Describes one selectable style; its id picks the filter the adapter applies.
 */
package com.renbera.mhly.class_.bean

data class ImageStyleBean(
    val id: Int,
    val name: String,
    val imageRes: Int? = null, // 本地图片资源（可选）
    val type: StyleType = StyleType.CLASSIC
)
