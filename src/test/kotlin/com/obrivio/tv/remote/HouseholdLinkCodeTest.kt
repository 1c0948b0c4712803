/*
 * Checks household link codes end to end against a local ObjectStoreServer reached through system
 * properties. Each test instance starts its own store on a free port. @Before writes the store's
 * endpoint, bucket and keys into the hudson.admin.r2_* properties and turns AdminConfig on, so
 * they are in place before any HouseholdLinkCodes call. @After clears those properties and stops
 * the store. One test mints, redeems and misses a code; the other shows that a status check made
 * while the store is unreachable does not stop a later revoke.
 */
package com.obrivio.tv.remote

import com.obrivio.stubs.ObjectStoreServer
import com.obrivio.tv.admin.AdminConfig
import com.obrivio.tv.data.HouseholdIdentity
import com.obrivio.tv.data.HouseholdLinkCodes
import com.obrivio.tv.data.HouseholdLinkCodes.RedeemResult
import com.obrivio.tv.host.Host
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Household link codes through the object store stand-in: one TV mints a code, another joins with it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class HouseholdLinkCodeTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the server pick a free port, which pointAtTheStore reads back through
     * listeningPort; JUnit builds a new instance per test, so each test gets a fresh store and
     * temporary directory.
     */
    private val store = ObjectStoreServer("127.0.0.1", 0, Files.createTempDirectory("r2").toFile()).apply { start(5_000, true) }

    @Before
    fun pointAtTheStore() {
        // The endpoint is rebuilt from the live port, which differs on every run.
        System.setProperty("hudson.admin.r2_endpoint", "http://127.0.0.1:${store.listeningPort}")
        System.setProperty("hudson.admin.r2_bucket", "hudson")
        System.setProperty("hudson.admin.r2_access_key", "access")
        System.setProperty("hudson.admin.r2_secret_key", "secret")
        AdminConfig.enabled = true
    }

    @After
    fun stop() {
        listOf("endpoint", "bucket", "access_key", "secret_key").forEach { System.clearProperty("hudson.admin.r2_$it") }
        store.stop()
    }

    @Test
    fun aCodeMintedHereJoinsAnotherTvAndAnUnknownCodeIsNotFound() {
        val household = HouseholdIdentity.householdId(ctx)
        val code = requireNotNull(HouseholdLinkCodes.create(ctx))
        // Redeeming a code on the TV that minted it yields the AlreadyThisHousehold object itself,
        // hence assertSame.
        assertSame(RedeemResult.AlreadyThisHousehold, HouseholdLinkCodes.redeem(ctx, code))
        HouseholdIdentity.leaveHousehold(ctx) // now this TV stands for another household that types the code
        // Redeems the lower-case form of the code, so the test expects matching to ignore case.
        val joined = HouseholdLinkCodes.redeem(ctx, code.lowercase())
        assertTrue(joined.toString(), joined is RedeemResult.Ok)
        // After a successful redeem, the TV's household id is the one remembered before it left.
        assertEquals(household, HouseholdIdentity.householdId(ctx))
        assertSame(RedeemResult.NotFound, HouseholdLinkCodes.redeem(ctx, "ZZZZZZ"))
    }

    /** A status check while the store can't be reached keeps the code, so revoking it later really ends it. */
    @Test
    fun aCodeCheckedDuringAnOutageIsStillRevoked() {
        val code = requireNotNull(HouseholdLinkCodes.create(ctx))
        // Points the endpoint away from the running store, so statusFor cannot reach it and, per
        // the assertion, returns null.
        System.setProperty("hudson.admin.r2_endpoint", "http://127.0.0.1:9")
        assertEquals(null, HouseholdLinkCodes.statusFor(ctx))
        // Calling the @Before method again restores the real endpoint before the revoke.
        pointAtTheStore()
        assertTrue(HouseholdLinkCodes.revoke(ctx))
        HouseholdIdentity.leaveHousehold(ctx)
        // Once revoked, the code no longer redeems even from a TV that is outside the household.
        assertSame(RedeemResult.NotFound, HouseholdLinkCodes.redeem(ctx, code))
    }
}
