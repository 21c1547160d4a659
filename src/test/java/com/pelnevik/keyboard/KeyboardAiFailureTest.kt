/*
 * Checks how AiKeyBoardService turns failed AI requests into user messages, and how each AI chip
 * reports a failed or empty server answer. The first test calls describeAiFailure directly on a
 * service built by Robolectric. The others use helpers inherited from AiKeyboardBase: they set the
 * server's reply with answer, trigger the chip, then wait for the toast text that action should
 * show.
 */
package com.pelnevik.keyboard

import android.widget.Toast
import com.pelnevik.keyboard.network.ApiException
import com.pelnevik.keyboard.ui.UiStrings
import java.io.IOException
import java.net.SocketTimeoutException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** How the keyboard tells of failed or empty AI answers (setup in AiKeyboardBase). */
@RunWith(RobolectricTestRunner::class)
class KeyboardAiFailureTest : AiKeyboardBase() {

    @Test
    fun aiFailureDescriptions() {
        val service = Robolectric.buildService(AiKeyBoardService::class.java).create().get()
        assertEquals(UiStrings.serverRejected, service.describeAiFailure(ApiException(422, "")))
        assertEquals(UiStrings.aiTierDenied, service.describeAiFailure(ApiException(403, "")))
        assertEquals(UiStrings.aiInvalidKey, service.describeAiFailure(ApiException(401, "")))
        assertEquals(UiStrings.aiOffline, service.describeAiFailure(ApiException(502, "")))
        // Status codes 422, 403, 401 and 502 each map to a fixed string, while 500 is formatted
        // through connCode with the code itself, and the body "boom" does not appear in the
        // message.
        assertEquals(UiStrings.connCode(500), service.describeAiFailure(ApiException(500, "boom")))
        assertEquals(UiStrings.aiTimeout, service.describeAiFailure(SocketTimeoutException("slow")))
        // An IOException that has a message shows that message as it is, and one without a message
        // falls back to aiNoNetwork.
        assertEquals("refused", service.describeAiFailure(IOException("refused")))
        assertEquals(UiStrings.aiNoNetwork, service.describeAiFailure(IOException()))
    }

    /** Each action's failure shows its own message, keeps the field and ends the loading state. */
    @Test
    fun failedAnswersShowTheirMessageAndLeaveTheField() {
        val kb = keyboardOn("Helo wrld")
        // Sets the failing status for the next request, runs the action, and waits until the
        // latest toast equals the message wrapped in that action's own error text. It then checks
        // that the field still holds the original text.
        fun fails(code: Int, message: String, action: () -> Unit) {
            answer(code, """{"detail":"no"}""")
            action()
            waitFor { ShadowToast.getTextOfLatestToast() == message }
            assertEquals("Helo wrld", kb.text)
        }
        fails(422, UiStrings.error(UiStrings.serverRejected)) { tapChip(UiStrings.fix) }
        assertTrue(exists(UiStrings.fix))
        fails(403, UiStrings.translateError(UiStrings.aiTierDenied)) {
            tapChip(UiStrings.translate); kb.tap(UiStrings.languageName("en", "Английский"))
        }
        fails(502, UiStrings.styleError(UiStrings.aiOffline)) { tapChip(UiStrings.style); kb.tap(UiStrings.toneShort) }
        fails(500, UiStrings.searchError(UiStrings.connCode(500))) { tapChip(UiStrings.place) }
        fails(401, UiStrings.aiError(UiStrings.aiInvalidKey)) { tapChip(UiStrings.smartReply) }
        // Only the last toast, from the smart-reply failure, is checked for LENGTH_LONG.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        assertTrue(!exists(UiStrings.smartReplyTitle))
    }

    @Test
    fun emptyAnswersShowAToastInsteadOfASheet() {
        keyboardOn("nothing here")
        // An empty options list for the place search, and later an empty replies list, must each
        // give a toast, and neither sheet title may be on screen afterwards.
        answer(200, """{"options":[]}""")
        tapChip(UiStrings.place)
        waitFor { ShadowToast.getTextOfLatestToast() == UiStrings.placeNotFound }
        answer(200, """{"replies":[]}""")
        tapChip(UiStrings.smartReply)
        waitFor { ShadowToast.getTextOfLatestToast() == UiStrings.aiNoVariants }
        assertTrue(!exists(UiStrings.placesTitle) && !exists(UiStrings.smartReplyTitle))
    }
}
