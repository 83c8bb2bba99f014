/*
 * Checks three data rules directly, without the UI: Moshi reading and writing of SiteContent,
 * member bookkeeping in SessionGroup, and how FendatecIdentityStore normalises the stored display
 * name.
 */
package cn.fendatec.app.data

import cn.fendatec.app.app
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    @Test
    fun siteContentReadsAndWritesThroughMoshiAndRejectsAMissingSiteOrNullName() {
        val adapter = Moshi.Builder().build().adapter(SiteContent::class.java)
        // The unknown key "extra" must be ignored, and an explicit null presidentEmail must be
        // accepted.
        val json = """{"site":{"name":"Fendatec Campus","shortName":"FD","extra":1},"footer":{"presidentEmail":null,"statement":"Open to all"}}"""
        val content = adapter.fromJson(json)!!
        assertEquals(SiteContent(SiteInfo("Fendatec Campus", "FD"), FooterInfo(null, "Open to all")), content)
        // Encoding and then decoding gives back an equal value.
        assertEquals(content, adapter.fromJson(adapter.toJson(content)))

        // The site object is required; a body without it fails with JsonDataException.
        assertThrows(JsonDataException::class.java) { adapter.fromJson("""{"footer":{"statement":"x"}}""") }
        assertThrows(JsonDataException::class.java) {
            // A null name is rejected even though the field is present.
            adapter.fromJson("""{"site":{"name":null,"shortName":"FD"},"footer":{}}""")
        }
    }

    @Test
    fun sessionGroupCountsTheHostAndTracksMembers() {
        val group = SessionGroup(groupId = "ab12cd34", hostId = "h", hostName = "Ada")
        assertTrue(group.isEmpty())
        // The host is counted, so a group with no members has one participant.
        assertEquals(1, group.getParticipantCount())
        val joined = group.withMember(MemberInfo("m1", "Bo")).withMember(MemberInfo("m2", "Cy"))
        // One host plus two members gives 3.
        assertEquals(3, joined.getParticipantCount())
        // The host is not treated as a member.
        assertTrue(joined.isHost("h") && joined.isMember("m1") && !joined.isMember("h"))
        val left = joined.withoutMember("m1")
        assertEquals(listOf("m2"), left.members.map { it.endpointId })
        // Removing an unknown id leaves a group equal to the original.
        assertEquals(joined, joined.withoutMember("nobody"))
    }

    @Test
    fun identityStoreTrimsCapsAt64AndIgnoresBlankNames() {
        // initialize comes before any other call; clear resets the store so the default "User" is
        // returned.
        FendatecIdentityStore.initialize(app)
        FendatecIdentityStore.clear()
        assertEquals("User", FendatecIdentityStore.getUsername())
        FendatecIdentityStore.setUsername("  Ada  ")
        assertEquals("Ada", FendatecIdentityStore.getUsername())
        // A name that is blank after trimming is ignored, and the previous name is kept.
        FendatecIdentityStore.setUsername(" \t ")
        assertEquals("Ada", FendatecIdentityStore.getUsername())
        FendatecIdentityStore.setUsername("x".repeat(70))
        // A 70-character name is cut to 64.
        assertEquals(64, FendatecIdentityStore.getUsername().length)
        assertFalse(FendatecIdentityStore.getUsername().contains(" "))
    }
}
