package com.renbera.mhly.class_.bean

// 风格类型（经典风格/搞笑风格）
enum class StyleType { CLASSIC, FUNNY }
