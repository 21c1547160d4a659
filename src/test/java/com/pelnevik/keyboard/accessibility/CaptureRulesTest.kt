package com.pelnevik.keyboard.accessibility

import com.pelnevik.keyboard.data.CapturedMessage
import com.pelnevik.keyboard.data.IncomingContextRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules behind message capture: which nodes are messages, the typing pause, the three-message buffer. */
@RunWith(RobolectricTestRunner::class)
class CaptureRulesTest {
    @After fun reset() {
        CapturePause.resetForTest()
        IncomingContextRepository.clear()
    }

    private fun node(
        text: String?, className: String = "android.widget.TextView", clickable: Boolean = false,
        checkable: Boolean = false, editable: Boolean = false, parentClickable: Boolean = false,
        inList: Boolean = true, fromDescription: Boolean = false,
    ) = MessageNode(className, text, clickable, checkable, editable, parentClickable, "", inList,
        fromContentDescription = fromDescription)

    @Test
    fun chatTextInsideTheListIsAMessage() {
        assertTrue(MessageNodeFilter.isMessage(node(" Привет ")))
        assertTrue(MessageNodeFilter.isMessage(node("Встреча в 12:30", clickable = true)))
        assertTrue(MessageNodeFilter.isMessage(node("Голосовое", "android.view.View", fromDescription = true)))
    }

    @Test
    fun controlsLabelsAndTextOutsideTheListAreNotMessages() {
        listOf(
            node(null), node(" я "), node("Отправить", "android.widget.Button"),
            node("Сообщение", "android.widget.EditText"), node("Вкл.", checkable = true),
            node("Черновик", editable = true), node("Картинка", "android.view.View"),
            node("Пункт меню", clickable = true, parentClickable = true), node("Заголовок", inList = false),
            node("9:05"), node("12.30"), node("12:30:45"), node("Вчера"), node("Today"),
            node("3 непрочитанных"), node("New messages"),
        ).forEach { assertFalse(it.toString(), MessageNodeFilter.isMessage(it)) }
    }

    @Test
    fun typingKeepsCaptureQuietFor1200Ms() {
        var now = 50_000L
        CapturePause.resetForTest()
        CapturePause.setClockForTest { now }
        assertFalse(CapturePause.isQuietNow())
        CapturePause.notifyTyping()
        now += 300
        assertEquals(900L, CapturePause.remainingQuietMs())
        assertTrue(CapturePause.isQuietNow())
        now += 900
        assertEquals(0L, CapturePause.remainingQuietMs())
        assertFalse(CapturePause.isQuietNow())
    }

    @Test
    fun snapshotKeepsTheLastThreeDistinctIncomingTexts() {
        IncomingContextRepository.setMessages(listOf(
            CapturedMessage("Старое", true), CapturedMessage(" Привет ", true), CapturedMessage("Мой ответ", false),
            CapturedMessage("я", true), CapturedMessage("Привет", true), CapturedMessage("Как дела?", true),
            CapturedMessage("Ты где?", true),
        ))
        val texts = { IncomingContextRepository.messages.value.map { it.text } }
        assertEquals(listOf("Привет", "Как дела?", "Ты где?"), texts())
        // A snapshot without incoming messages keeps the buffer; one with them replaces it.
        IncomingContextRepository.setMessages(listOf(CapturedMessage("Мой ответ", false)))
        assertEquals(listOf("Привет", "Как дела?", "Ты где?"), texts())
        IncomingContextRepository.setMessages(listOf(CapturedMessage("Новое", true)))
        assertEquals(listOf("Новое"), texts())
    }
}
