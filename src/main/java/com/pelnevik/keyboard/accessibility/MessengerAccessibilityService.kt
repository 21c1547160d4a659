package com.pelnevik.keyboard.accessibility

import android.accessibilityservice.AccessibilityService
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.pelnevik.keyboard.data.CapturedMessage
import com.pelnevik.keyboard.data.IncomingContextRepository
import com.pelnevik.keyboard.data.SettingsManager

/**
 * Служба спец-возможностей: читает сообщения чата на экране и отдаёт входящие клавиатуре
 * через [IncomingContextRepository] (чипы захваченных сообщений).
 */
class MessengerAccessibilityService : AccessibilityService() {

    private val handler = Handler(Looper.getMainLooper())
    private val settingsManager by lazy { SettingsManager(this) }

    /** Отложенный снимок окна: пока пользователь печатает, окно не читаем. */
    private val captureRunnable = Runnable { captureWindow(null) }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED &&
            event.eventType != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
        ) return
        if (event.packageName?.toString() == packageName) return
        captureWindow(event.source)
    }

    override fun onInterrupt() {
        handler.removeCallbacks(captureRunnable)
    }

    override fun onDestroy() {
        handler.removeCallbacks(captureRunnable)
        super.onDestroy()
    }

    /**
     * Reads the active window (or the event's source when there is none) unless capture is off.
     * While [CapturePause.isQuietNow], the read is moved to the end of the quiet time instead.
     */
    private fun captureWindow(source: AccessibilityNodeInfo?) {
        if (!settingsManager.isMessageCaptureEnabled) return
        if (CapturePause.isQuietNow()) {
            handler.removeCallbacks(captureRunnable)
            handler.postDelayed(captureRunnable, CapturePause.remainingQuietMs())
            return
        }
        val root = rootInActiveWindow ?: source ?: return
        // Своё приложение (настройки) не читаем.
        if (root.packageName?.toString() == packageName) return
        val messages = mutableListOf<CapturedMessage>()
        collectMessages(root, null, false, resources.displayMetrics.widthPixels, messages)
        IncomingContextRepository.setMessages(messages)
    }

    /** Walks the tree in screen order, adding every node that [MessageNodeFilter] takes for a message. */
    private fun collectMessages(
        node: AccessibilityNodeInfo,
        parent: AccessibilityNodeInfo?,
        insideList: Boolean,
        screenWidthPx: Int,
        out: MutableList<CapturedMessage>,
    ) {
        val text = node.text?.toString()
        val description = node.contentDescription?.toString()
        val fromDescription = text.isNullOrBlank() && !description.isNullOrBlank()
        val bounds = Rect().also { node.getBoundsInScreen(it) }
        val messageNode = MessageNode(
            className = node.className?.toString().orEmpty(),
            text = if (fromDescription) description else text,
            isClickable = node.isClickable,
            isCheckable = node.isCheckable,
            isEditable = node.isEditable,
            parentClickable = parent?.isClickable == true,
            parentClassName = parent?.className?.toString().orEmpty(),
            insideScrollableList = insideList,
            widthPx = bounds.width(),
            screenWidthPx = screenWidthPx,
            fromContentDescription = fromDescription,
        )
        val messageText = messageNode.text
        if (messageText != null && MessageNodeFilter.isMessage(messageNode)) {
            // Пузырь, центр которого в левой половине экрана, — входящее сообщение.
            val isIncoming = bounds.left + messageNode.widthPx / 2 < messageNode.screenWidthPx / 2
            out += CapturedMessage(messageText.trim(), isIncoming)
        }
        val childrenInsideList = insideList || isScrollableList(node)
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            collectMessages(child, node, childrenInsideList, screenWidthPx, out)
        }
    }

    /** Лента сообщений: прокручиваемый узел или список (RecyclerView / ListView). */
    private fun isScrollableList(node: AccessibilityNodeInfo): Boolean {
        val className = node.className?.toString().orEmpty()
        return node.isScrollable || className.contains("RecyclerView") || className.contains("ListView")
    }
}
