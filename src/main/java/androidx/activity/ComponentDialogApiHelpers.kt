/*
 * Wraps platform calls (building render nodes and editor-bounds builders, setting the cutout mode,
 * reading a dialog's back dispatcher) and casts listeners typed as Any to specific framework
 * callback interfaces.
 */
package androidx.activity

import android.graphics.RenderNode
import android.view.WindowInsetsAnimationControlListener
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.view.autofill.AutofillManager
import android.view.inputmethod.EditorBoundsInfo
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

fun createRenderNode(name: String): RenderNode {
    return RenderNode(name)
}

fun asWindowInsetsAnimationControlListener(listener: Any):
    WindowInsetsAnimationControlListener {
    // Kotlin's as is checked at runtime, so an object of another type throws ClassCastException
    // here. The other as helpers behave the same way.
    return listener as WindowInsetsAnimationControlListener
}

fun asAccessibilityServicesStateChangeListener(listener: Any):
    AccessibilityManager.AccessibilityServicesStateChangeListener {
    return listener as AccessibilityManager.AccessibilityServicesStateChangeListener
}

fun asAutofillCallback(listener: Any): AutofillManager.AutofillCallback {
    return listener as AutofillManager.AutofillCallback
}

fun newEditorBoundsInfoBuilder(): EditorBoundsInfo.Builder {
    return EditorBoundsInfo.Builder()
}

fun asOnBackInvokedCallback(callback: Any): OnBackInvokedCallback {
    return callback as OnBackInvokedCallback
}

fun ComponentDialog.getOnBackInvokedDispatcher(): OnBackInvokedDispatcher {
    return onBackInvokedDispatcher
}

fun WindowManager.LayoutParams.setLayoutInDisplayCutoutMode(cutoutMode: Int) {
    // The value goes to the field unchecked; callers pass a LAYOUT_IN_DISPLAY_CUTOUT_MODE
    // constant.
    layoutInDisplayCutoutMode = cutoutMode
}
