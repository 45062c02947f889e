/*
 * Holds extension helpers for miniapp screens: lazy view lookup, a locale and theme context taken
 * from Boxo.config, alert dialogs, and night mode chosen from the miniapp's theme. Status-bar
 * styling is handed to the Window extensions. The night-mode helpers read the "boxo_app_id"
 * fragment argument or intent extra, look up an existing miniapp by that id, and follow the system
 * setting when no miniapp or theme is found.
 */
package io.boxo.utils.extensions

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.util.TypedValue
import android.view.View
import androidx.annotation.IdRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import io.boxo.R
import io.boxo.sdk.Boxo
import io.boxo.sdk.Config
import io.boxo.ui.dialog.withBoxoAlertDialogTheme
import java.util.Locale

fun <ViewT : View> Fragment.bindView(@IdRes idRes: Int): Lazy<ViewT> {
    // The first read calls requireView, so it throws before the view exists. That read caches the
    // view, and later reads return the same instance. With NONE there is no locking, so reads must
    // stay on one thread.
    return lazy(LazyThreadSafetyMode.NONE) { requireView().findViewById(idRes) }
}

/**
 * Применяет edge-to-edge отступы к окну родительского [DialogFragment] и выбирает стиль
 * статус-бара по тёмной/светлой теме.
 */
fun Fragment.applyMiniappStatusBarToHostDialog() {
    // Returns silently when the parent is not a DialogFragment or its dialog has no window yet.
    val dialogFragment = parentFragment as? DialogFragment ?: return
    val dialogWindow = dialogFragment.dialog?.window ?: return
    dialogWindow.applyEdgeToEdgeInsets()
    if (requireContext().isDarkMode()) dialogWindow.darkStatusBar() else dialogWindow.lightStatusBar()
}

/**
 * Локаль следует [io.boxo.sdk.Config.language], а не устройству (при пустом значении — `en`).
 * Тема берётся из текущего контекста, иначе используется [R.style.BoxoTheme].
 */
fun Context.wrapMiniappLocale(): Context {
    val conf = Configuration(resources.configuration)
    val tag = Boxo.config.language.ifBlank { "en" }
    conf.setLocale(Locale(tag))
    val localized = createConfigurationContext(conf)
    val typedValue = TypedValue()
    // A resolved attribute that is not a resource reference gives resourceId 0, which, like a
    // failed lookup, falls back to BoxoTheme.
    val themeRes = if (theme.resolveAttribute(android.R.attr.theme, typedValue, true)) {
        typedValue.resourceId
    } else {
        0
    }
    val resolvedTheme = if (themeRes != 0) themeRes else R.style.BoxoTheme
    return ContextThemeWrapper(localized, resolvedTheme)
}

fun Fragment.showDialog(
    title: String? = null,
    message: String,
    negative: String? = null,
    positive: String? = null,
    onNegativeClick: (() -> Unit)? = null,
    onPositiveClick: (() -> Unit)? = null
) = requireContext().showDialog(title, message, negative, positive, onNegativeClick, onPositiveClick)

/** The form for an Activity, or any other context. */
fun Context.showDialog(
    title: String? = null,
    message: String,
    negative: String? = null,
    positive: String? = null,
    onNegativeClick: (() -> Unit)? = null,
    onPositiveClick: (() -> Unit)? = null
) {
    AlertDialog.Builder(withBoxoAlertDialogTheme()).apply {
        if (!title.isNullOrEmpty()) setTitle(title)
        setMessage(message)
        // Both buttons are always shown; a null label uses the platform's cancel or OK text.
        setNegativeButton(negative ?: getString(android.R.string.cancel)) { dialog, _ ->
            dialog.dismiss()
            onNegativeClick?.invoke()
        }
        setPositiveButton(positive ?: getString(android.R.string.ok)) { dialog, _ ->
            dialog.dismiss()
            onPositiveClick?.invoke()
        }
        // Cancelling by back press or an outside tap also runs onNegativeClick, so that callback
        // must tolerate firing without a button press.
        setOnCancelListener {
            onNegativeClick?.invoke()
        }
    }.show()
}

fun Fragment.setDefaultTheme() {
    val act = this.activity as? AppCompatActivity ?: return
    // With no argument, the lookup uses an empty id; if nothing is found, the theme is null and
    // the activity follows the system.
    act.setNightMode(Boxo.getExistingMiniapp(arguments?.getString("boxo_app_id") ?: "")?.theme)
}

/** The night mode of the miniapp named by the "boxo_app_id" extra. */
fun AppCompatActivity.setDefaultTheme(boxo: Boxo) {
    setNightMode(boxo.getExistingMiniapp(intent.getStringExtra("boxo_app_id") ?: "")?.theme)
}

/** The miniapp's language as the default locale, for an Activity about to attach its context. */
fun Activity.setMiniappLocale() {
    // Changes the JVM-wide default locale, which affects the whole process and not just this
    // activity.
    Locale.setDefault(Locale(Boxo.config.language.ifBlank { "en" }))
}

fun Activity.edgeToEdge() = window.applyEdgeToEdgeInsets()

fun Activity.lightStatusBar() = window.lightStatusBar()

fun Activity.darkStatusBar() = window.darkStatusBar()

private fun AppCompatActivity.setNightMode(theme: Config.Theme?) {
    // For example, DARK gives MODE_NIGHT_YES, and null or any other theme gives
    // MODE_NIGHT_FOLLOW_SYSTEM; the mode applies only to this activity's delegate.
    val mode = when (theme) {
        Config.Theme.LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
        Config.Theme.DARK -> AppCompatDelegate.MODE_NIGHT_YES
        else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
    }
    delegate.localNightMode = mode
}
