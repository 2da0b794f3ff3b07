// Stands in for the phone the app runs on, and is the program's start: the stand-in server in-process, the app
// launched from SplashActivity under Robolectric, and a person's taps and typing read one command a line from stdin.
package stubdevice

import com.finance.ino.activity.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import java.io.File

/** Not a test: `stubs/device/run` starts it with JUnitCore so that it reads stdin. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w360dp-h720dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class InoDevice {

    @Test
    fun run() {
        Driver.start()
        Driver.launch(SplashActivity::class.java)
        println("READY")
        Driver.toasts().forEach { println("TOAST $it") }
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val cmd = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            if (cmd == "quit") break
            try {
                when (cmd) {
                    "screen" -> print(Driver.screen())
                    "tap" -> Driver.tap(arg)
                    "long" -> Driver.longTap(arg)
                    "type" -> Driver.type(arg.substringBefore(' '), arg.substringAfter(' ', ""))
                    "menu" -> Driver.menu(arg)
                    "back" -> Driver.back()
                    "open" -> Driver.open(SplashActivity::class.java)
                    "scroll" -> arg.split(' ').let { a -> Driver.scroll(a.firstOrNull { it.toIntOrNull() == null } ?: "", a.firstNotNullOfOrNull { it.toIntOrNull() } ?: 1) }
                    "wait" -> Driver.waitFor(arg.toLongOrNull() ?: 1000)
                    "scan" -> Driver.scan(arg)
                    "pick" -> Driver.pick(File(arg))
                    "shot" -> Driver.shot(File(arg))
                    else -> println("unknown command: $cmd (screen, tap, long, type, menu, back, open, scroll, wait, scan, pick, shot, quit)")
                }
            } catch (e: NoSuchElementException) {
                println(e.message)
            } catch (e: Throwable) {
                // The app crashed on this command; show where, and go on as far as the app state allows.
                println("CRASH " + e.stackTraceToString().lines().take(20).joinToString("\n"))
            }
            Driver.toasts().forEach { println("TOAST $it") }
            if (Driver.top == null) println("(the app has closed)")
            println("OK")
            System.out.flush()
        }
        Driver.stop()
    }
}
