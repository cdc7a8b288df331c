package com.cynonex.modbusclient.project

import com.cynonex.modbusclient.TrialClock
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the design lock, the locked-file seal and the trial clock. */
class DesignLockRulesTest {

    private fun made(password: String): DesignLockResult.Made =
        DesignLock.make(password, iterations = DesignLock.MIN_ITERATIONS) as DesignLockResult.Made

    @Test
    fun passwordsAndRecoveryKeysOpenOnlyTheirLock() {
        assertEquals(DesignLockResult.Refused(PasswordProblem.TOO_SHORT), DesignLock.make("abc"))
        assertEquals(DesignLockResult.Refused(PasswordProblem.TOO_LONG), DesignLock.make("x".repeat(65)))

        val made = made("pump-room")
        val lock = made.lock
        assertTrue(lock.opensWith("pump-room"))
        assertFalse(lock.opensWith("pump-roon"))
        assertFalse(lock.opensWith(""))
        // The key is typed back as the user sees fit: lower case, spaces instead of dashes.
        assertTrue(lock.opensWithRecoveryKey(made.recoveryKey.lowercase().replace('-', ' ')))
        assertFalse(lock.opensWithRecoveryKey(made.recoveryKey.dropLast(1)))
        assertFalse(lock.opensWithRecoveryKey("0000-0000-0000-0000-0000"))
        assertFalse(lock.opensWith(made.recoveryKey))
        // A stored iteration count out of range is never trusted, even with the right password.
        assertFalse(lock.copy(iterations = 5).opensWith("pump-room"))
        // Another lock made with the same password has its own salt.
        assertFalse(made("pump-room").lock.verifier == lock.verifier)
    }

    @Test
    fun pbkdf2GivesTheKnownVector() {
        // RFC 7914, section 11: PBKDF2-HMAC-SHA256 of "passwd" and "salt", one iteration.
        val expected = "55ac046e56e3089fec1691c22544b605f94185216dde0465e68b9d57c20dacbc"
            .chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        assertArrayEquals(expected, Pbkdf2.hmacSha256("passwd".toByteArray(), "salt".toByteArray(), 1, 32))
    }

    @Test
    fun aSealOpensOnlyUnchanged() {
        val plain = "{\"name\":\"Pump\"}".toByteArray()
        val sealed = ProjectSeal.seal(plain)
        assertArrayEquals(plain, ProjectSeal.open(sealed))

        val data = sealed.getString("data")
        val flipped = (if (data[0] == 'A') 'B' else 'A') + data.substring(1)
        for (broken in listOf(
            ProjectSeal.seal(plain).put("data", flipped),
            ProjectSeal.seal(plain).put("v", 2),
            ProjectSeal.seal(plain).put("alg", "none"),
            ProjectSeal.seal(plain).put("nonce", "AAAA"),
        )) {
            val thrown = runCatching { ProjectSeal.open(broken) }.exceptionOrNull()
            assertTrue("$broken", thrown is ProjectFormatException)
        }
    }

    @Test
    fun theTrialRunsOutAfterItsMinutes() {
        var now = 1_000L
        val trial = TrialClock(minutes = 15, now = { now })
        assertNull(trial.remainingMillis())
        trial.start()
        now += 15 * 60_000L - 1
        assertEquals(1L, trial.remainingMillis())
        assertFalse(trial.hasExpired())
        now += 1
        assertTrue(trial.hasExpired())
        now += 60_000L
        assertEquals(0L, trial.remainingMillis())
        trial.clear()
        assertFalse(trial.hasExpired())
        assertFalse(trial.isArmed)
    }
}
