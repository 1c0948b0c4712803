package com.obrivio.tv.host

import com.obrivio.stubs.NameFront
import java.io.File
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Test set-up (surefire's listener, pom.xml): before the first test of a test JVM, the stand-ins of stubs/data answer
 * at the outside servers' fixed names on 443 and 80, as in build/start.sh runs (build/hosts maps the names to this
 * machine; the argLine trusts target/stub-tls/trust.p12, which this makes first when it is missing).
 */
class StandInsListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        runCatching { NameFront("127.0.0.1", File("stubs/data"), File("target/stub-r2")).start(daemon = true) }
            .onFailure { System.err.println("stand-ins at the fixed names not started: $it") }
    }
}
