/*
 * Checks the project layer with plain JUnit. It covers the codec's round trips and refusals, the
 * repository's name and id rules in a temporary directory, and the server and page validators. The
 * tests share no state except the fixed sample project. The repository test passes in a clock and
 * an id source that count up by one per call, so timestamps and ids are predictable.
 */
package com.cynonex.modbusclient.project

import com.cynonex.modbusclient.PhoneEntry
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The file format, the project names and the validators the launcher and designer rest on. */
class ProjectRulesTest {

    /**
     * A one-entry phone book gives the round trip a list field that isn't empty. The brand is set
     * to null so that only the branded copy below carries one.
     */
    private val sample = Project.empty("p-1", "Pump", 1_000L).copy(
        phoneBook = listOf(PhoneEntry("ph-1", "Night shift", "+98 912 000 0000")),
        carriedBrand = null,
    )

    /**
     * Returns the decoder's refusal message, or null when the text decodes. Any exception other
     * than ProjectFormatException escapes and fails the test.
     */
    private fun refused(text: String): String? = try {
        ProjectCodec.decode(text); null
    } catch (e: ProjectFormatException) {
        e.message
    }

    @Test
    fun codecRoundTripsPlainAndSealedFilesAndRefusesBadOnes() {
        // Encoding and then decoding a plain project must give back an equal project, so every
        // field survives the text form.
        assertEquals(sample, ProjectCodec.decode(ProjectCodec.encode(sample)))

        // MIN_ITERATIONS keeps key derivation cheap enough for a unit test. The cast fails the
        // test if the password is refused.
        val lock = (DesignLock.make("pump-room", iterations = DesignLock.MIN_ITERATIONS) as DesignLockResult.Made).lock
        val locked = sample.copy(designLock = lock)
        val sealed = ProjectCodec.encode(locked)
        // A locked project is written sealed, so its name does not appear in clear in the encoded
        // text.
        assertFalse(sealed.contains("Pump"))
        assertEquals(locked, ProjectCodec.decode(sealed))
        // A listed project is read without its brand, and remembers that it held one.
        val branded = sample.copy(carriedBrand = "{\"format\":\"hmi-brand\"}")
        // withImages = false is the read used for listing. The decoded project sets brandLeftOut
        // instead of carrying the brand text.
        assertTrue(ProjectCodec.decode(ProjectCodec.encode(branded), withImages = false).brandLeftOut)

        // Text that isn't JSON and JSON with no schema field get the same generic message. A
        // schema number of 99 asks for a newer version instead.
        assertEquals("Not a valid project file", refused("not json"))
        assertEquals("Not a valid project file", refused("{\"name\":\"x\"}"))
        assertTrue(refused("{\"schema\":99,\"id\":\"a\",\"name\":\"b\"}")!!.contains("newer version"))
        // One character of the sealed data changed: the seal no longer opens.
        val at = sealed.length - 10
        // The swap between 'A' and 'B' makes sure the character differs from what was there,
        // whatever it was.
        val tampered = sealed.replaceRange(at, at + 1, if (sealed[at] == 'A') "B" else "A")
        assertTrue(refused(tampered)!!.contains("damaged"))
    }

    @Test
    fun repositoryNamesStayUniqueIgnoringCase() {
        val dir = Files.createTempDirectory("projects").toFile()
        var clock = 0L
        var ids = 0
        // The clock returns 1, 2, 3 and so on, and the id source returns "id-1", "id-2" and so on,
        // one step per call.
        val repository = ProjectRepository(dir, { ++clock }, { "id-${++ids}" })
        // Surrounding spaces are trimmed before the name is checked and stored.
        val pump = repository.create("  Pump ")
        assertEquals("Pump", pump.name)
        // Each bad name must throw ProjectNameException with exactly this message, and fail(name)
        // marks a name that was wrongly accepted. "PUMP" collides with "Pump", so the duplicate
        // check ignores case.
        for ((name, reason) in listOf(
            "" to "Project name is required",
            "y".repeat(61) to "At most 60 characters",
            "PUMP" to "A project called \"PUMP\" already exists",
        )) {
            try {
                repository.create(name); fail(name)
            } catch (e: ProjectNameException) {
                assertEquals(reason, e.message)
            }
        }
        // Renaming to its own name in another case is no collision.
        assertEquals("PUMP", repository.rename(pump, "PUMP").name)

        // Imports never overwrite: a taken id gets a fresh one, a taken name a number.
        val again = repository.import(sample.copy(id = pump.id, name = "pump"))
        // The id clash gives the import a fresh id and marks it imported. The case-insensitive
        // clash with "Pump" adds " (2)" to the incoming name.
        assertTrue(again.id != pump.id && again.imported)
        assertEquals("pump (2)", again.name)
        // For an id holding a path step and a blank name, the name falls back to "Imported
        // project". The file is written inside dir under the new id with the .tikaproj ending.
        val escaping = repository.import(sample.copy(id = "../x", name = " "))
        assertEquals("Imported project", escaping.name)
        assertTrue(escaping.id != "../x" && File(dir, "${escaping.id}.tikaproj").isFile)
        // A project file that no longer reads is not overwritten either.
        File(dir, "broken.tikaproj").writeText("not json")
        // The id "broken" already has an unreadable file, so the import still takes a new id and
        // the old file keeps its text.
        assertTrue(repository.import(sample.copy(id = "broken")).id != "broken")
        assertEquals("not json", File(dir, "broken.tikaproj").readText())
        // delete returns true for a project that exists, and load then returns null.
        assertTrue(repository.delete(pump.id))
        assertNull(repository.load(pump.id))
    }

    @Test
    fun serverAndPageValidatorsRefuseBadInput() {
        // The name is checked against others only, so "boiler" in any case clashes with "Boiler".
        val server = NetworkServer.default()
        val other = server.copy(id = "other", name = "Boiler")
        fun check(name: String = "Pump", host: String = "127.0.0.1", port: String = "502", interval: String = "250") =
            NetworkServerValidator.validate(
                server = server, nameRaw = name, hostRaw = host, portRaw = port, intervalRaw = interval,
                others = listOf(other),
            )
        // Fields are trimmed and parsed, the port to Int and the interval to Long. 20 is accepted
        // while "19" is refused below.
        val valid = check(name = " Pump ", interval = " 20 ") as ServerValidation.Valid
        assertEquals(listOf("Pump", "127.0.0.1", 502, 20L),
            listOf(valid.server.name, valid.server.host, valid.server.port, valid.server.pollIntervalMs))
        // Each field gets two bad inputs, and each maps to the field its Invalid result names: a
        // blank or duplicate name, a host with an octet over 255 or a leading dash, port 0 or a
        // decimal port, and intervals of 19 and 10001, on either side of the accepted range.
        assertEquals(
            listOf(ServerValidation.Field.NAME, ServerValidation.Field.NAME, ServerValidation.Field.HOST,
                ServerValidation.Field.HOST, ServerValidation.Field.PORT, ServerValidation.Field.PORT,
                ServerValidation.Field.POLL_INTERVAL, ServerValidation.Field.POLL_INTERVAL),
            listOf(check(name = " "), check(name = "boiler"), check(host = "999.1.1.1"), check(host = "-a"),
                check(port = "0"), check(port = "502.0"), check(interval = "19"), check(interval = "10001"))
                .map { (it as ServerValidation.Invalid).field },
        )

        val page = Page.default()
        // Only "Alarms" gives a duplicate below, and the check ignores case.
        val others = listOf(page, Page(id = "p2", name = "Alarms"))
        fun name(raw: String) = PageValidator.validate(
            page = page, nameRaw = raw, icon = page.icon, backgroundColor = page.backgroundColor, others = others,
        )
        assertEquals("Main view", ((name(" Main view ") as PageValidation.Valid).page.name))
        // A blank name, a name one character too long, and a case-only clash each give their own
        // message. The clash message quotes the name as typed.
        assertEquals(listOf("Page name is required", "At most ${Page.MAX_NAME_LENGTH} characters",
            "Another page is already called \"alarms\""),
            listOf(name(" "), name("z".repeat(Page.MAX_NAME_LENGTH + 1)), name("alarms"))
                .map { (it as PageValidation.Invalid).message })
    }
}
