/*
 * Shapes of a dialog's background frame; BUBBLE is the bean default.
 */
package com.renbera.mhly.create.bean

/**
 * 用于标识UI背景框的形状，即背景
 */
enum class DialogStyleType {
    BUBBLE,
    CLOUD,
    ZIGZAG
}
