package com.renbera.mhly.create.bean

/**
 * Style entry; equality covers all fields, and type defaults to BUBBLE.
 */
data class DialogStyleBean(
    val id: Int, // 唯一标识符
    val name: String, // 名称
    val backgroundResId: Int, // 对应的背景资源ID
    val type: DialogStyleType = DialogStyleType.BUBBLE
)
