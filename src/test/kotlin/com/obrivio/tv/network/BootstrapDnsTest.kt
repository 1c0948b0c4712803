package com.obrivio.tv.network

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class BootstrapDnsTest {
    @Test
    fun hostsWithoutAPinnedAddressResolveNormally() {
        System.setProperty("hudson.dns.resolver1", "127.0.0.1")
        System.setProperty("hudson.dns.resolver2", "127.0.0.1")
        // The pinned entries have no address: they must neither break the resolver nor answer
        // for every host.
        val addresses = BootstrapDns.lookup("localhost")
        assertTrue(addresses.isNotEmpty())
        assertTrue(addresses.all { it.isLoopbackAddress })
    }
}
