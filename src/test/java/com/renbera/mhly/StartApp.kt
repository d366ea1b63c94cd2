package com.renbera.mhly

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (mvn test -Dtest=StartApp): starts the app in Robolectric as the
 * launcher would and prints the texts that its first screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = launchApp()
        println("== ${activity.javaClass.name} shows:")
        shownTexts(activity.window.decorView).forEach { println(it) }
    }
}
