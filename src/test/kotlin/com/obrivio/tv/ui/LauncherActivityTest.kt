/*
 * Starts the launcher through the test host with native graphics and TV qualifiers, has the host
 * write its screen to a directory, then checks both the text dump of the views and the rendered
 * PNG.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.TV)
class LauncherActivityTest {
    @Test
    fun hostStartsLauncherActivityAndWritesItsScreen() {
        val host = Host()
        val activity = host.start(LauncherActivity::class.java.name)
        assertTrue(activity is LauncherActivity)
        val out = File("target/host-test/launcher")
        host.write(out)
        val views = File(out, "views.txt").readText()
        assertTrue(views, views.contains("LAUNCH OK"))
        val png = ImageIO.read(File(out, "screen.png"))
        assertEquals(960, png.width)
        // white text on the black background: some pixels are light
        val light = (0 until png.width step 4).flatMap { x -> (0 until png.height step 4).map { y -> png.getRGB(x, y) } }
            .count { (it and 0xFF) > 0x80 }
        // Samples every fourth pixel in each direction and counts those whose low byte, the blue
        // channel, exceeds 0x80; more than 20 such samples are required.
        assertTrue("no text drawn", light > 20)
    }
}
