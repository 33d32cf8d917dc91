// The start of the app here: Robolectric is its host. Starts the stand-in API with the 1.0.12 release held, gives
// the device's part, creates MainActivity as Android would, lets it load, prints what the screen shows (the update
// dialog over the sign-in screen) and, where native graphics can draw it, writes target/start.png.
// Run: mvn -q test -Dtest=StartApp
package com.selvero.manfen.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import com.selvero.manfen.teacher.AppDriver
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = AppDriver.launch {
            StandIn.holdRelease(StandInDevice.releaseApk, "1.0.12", 13)
            StandInDevice.prepare()
        }
        app.waitFor("已阅读").waitFor("更新满分 1.0.12")
        println("---- screen ----")
        app.texts().forEach(::println)
        val view = app.activity.window.decorView
        runCatching {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("---- drawn to target/start.png ----")
        }.onFailure { println("---- not drawn: $it ----") }
    }
}
