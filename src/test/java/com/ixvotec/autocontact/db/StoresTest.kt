/*
 * Checks the two stores behind the view model: Prefs and the template DAO from AppDb. The Prefs
 * test writes through one Prefs instance and reads through new ones. Both tests run in runBlocking
 * on the IO dispatcher. The DAO test clears all tables first so that only its three templates are
 * present.
 */
package com.ixvotec.autocontact.db

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ixvotec.autocontact.prefs.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun aSettingWrittenThroughOnePrefsIsReadByAnother() = runBlocking(Dispatchers.IO) {
        Prefs(ctx).setSmtpPass("s3cret")
        Prefs(ctx).setSmtpUseTls(true)
        // Each read uses a new Prefs, so a match shows the value reached shared storage and was
        // not just held in an instance field.
        assertEquals("s3cret", Prefs(ctx).smtpPassFlow.first())
        assertEquals(true, Prefs(ctx).smtpUseTlsFlow.first())
    }

    @Test
    fun templateStoreUpsertsListsPinsAndDeletes() = runBlocking(Dispatchers.IO) {
        val dao = AppDb.get(ctx).templateDao()
        AppDb.get(ctx).clearAllTables()
        val a = MessageTemplate(type = TemplateType.SMS, title = "A", body = "a", updatedAt = 1)
        val idA = dao.upsert(a)
        val idB = dao.upsert(MessageTemplate(type = TemplateType.SMS, title = "B", body = "b", updatedAt = 2))
        dao.upsert(MessageTemplate(type = TemplateType.EMAIL, title = "E", subject = "s", body = "e", updatedAt = 3))
        assertNotEquals(idA, idB)
        // Newest first: updatedAt 3, 2, 1, which is also the insertion order, gives E, B, A.
        assertEquals(listOf("E", "B", "A"), dao.observeAll().first().map { it.title })

        // Upserting with an existing id renames the row in place. Its updatedAt stays 1.
        dao.upsert(a.copy(id = idA, title = "A2"))
        dao.pinOnly(TemplateType.SMS, idA)
        // The pinned A2 (updatedAt 1) now sorts ahead of B (updatedAt 2).
        assertEquals(listOf("A2", "B"), dao.observeByType(TemplateType.SMS).first().map { it.title })
        dao.pinOnly(TemplateType.SMS, idB)
        // pinOnly keeps one pin per type: pinning B unpins A2. Sorting by id gives the order A2,
        // B.
        assertEquals(listOf(false, true), dao.observeByType(TemplateType.SMS).first().sortedBy { it.id }.map { it.pinned })

        dao.delete(dao.observeAll().first().first { it.id == idB })
        assertEquals(listOf("E", "A2"), dao.observeAll().first().map { it.title })
    }
}
