package com.pelnevik.keyboard.swipe

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Swipe-typing gesture detector: follows one finger from its first down, feeds its moves to
 * [controller] once it has passed the touch slop, and hands the decoded words to [onDecoded]
 * when the finger lifts.
 *
 * [trail], when given, receives the live path so it can be drawn.
 */
fun Modifier.swipeInput(
    controller: SwipeGestureController?,
    onDecoded: ((List<String>) -> Unit)?,
    trail: SwipeTrailState? = null,
): Modifier {
    // Without a controller or a callback there is no gesture handling, and the modifier is
    // returned unchanged.
    if (controller == null || onDecoded == null) return this
    // Keyed on controller and trail, so the detector restarts when either is replaced.
    return this.pointerInput(controller, trail) {
        awaitPointerEventScope {
            // The Initial pass sees events before the keys beneath, and nothing here consumes
            // them, so taps still reach the keys.
            var down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            controller.onDown(down.position.x, down.position.y)
            trail?.start(down.position)
            var moved = false
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // Only the finger from the first down is followed; events without it are skipped.
                val change = event.changes.firstOrNull { it.id == down.id } ?: continue
                if (change.pressed) {
                    // Moves inside the touch slop never reach the controller, so a tap does not
                    // decode as a swipe.
                    if (!moved && (change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                        moved = true
                    }
                    if (moved) controller.onMove(change.position.x, change.position.y)
                    // The trail gets points from the first down, even before the slop is passed.
                    trail?.add(change.position)
                } else {
                    if (moved) {
                        val words = controller.onUp()
                        trail?.clear()
                        // An empty decode result leaves onDecoded uncalled.
                        if (words.isNotEmpty()) onDecoded(words)
                    } else {
                        // Lifted without passing the touch slop: not a swipe, just reset.
                        controller.onUp()
                        trail?.clear()
                    }
                    // Wait for the next finger and start a new gesture.
                    down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    controller.onDown(down.position.x, down.position.y)
                    trail?.start(down.position)
                    moved = false
                }
            }
        }
    }
}
