/*
 * Builds one screen layout in code for an Activity and provides helpers that append styled views
 * to it. The constructor assembles a header row, a 1dp divider and a scrolling body, installs them
 * as the activity's content view, and pads the root by system bar, cutout and keyboard insets.
 * Callers then add paragraphs, headings, cards, buttons, inputs and link rows; most helpers take a
 * parent that defaults to body, and a card can be passed as that parent. clear empties body and
 * scrolls to the top, so the next screen is drawn into the same views.
 */
package app.prireren.wallet.testnet

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class WalletViews(val activity: Activity) {
    /**
     * The public colors let callers style their own text, while the private ones are used only
     * inside this class.
     */
    val ink = Color.rgb(245, 239, 232)
    val muted = Color.rgb(177, 183, 195)
    val coral = Color.rgb(255, 163, 141)
    private val bg = Color.rgb(12, 16, 23)
    private val panelColor = Color.rgb(21, 28, 39)
    private val lineColor = Color.rgb(54, 64, 79)
    /**
     * outer is the root; it holds the header, the divider and the scroll view that wraps body.
     */
    private val outer = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(bg)
    }
    val body = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val scroll = ScrollView(activity)

    init {
        // Let the window edge-to-edge API know that Prireren controls insets
        // (including keyboard insets).
        activity.window.setDecorFitsSystemWindows(false)
        outer.setOnApplyWindowInsetsListener { view, windowInsets ->
            val insets = windowInsets.getInsets(
                WindowInsets.Type.systemBars() or
                    WindowInsets.Type.displayCutout() or
                    WindowInsets.Type.ime()
            )
            // Including ime() shrinks the scroll area above the keyboard, so focused fields stay
            // reachable. Returning the insets unconsumed still passes them on to the children.
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom)
            windowInsets
        }

        val header = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(8))
            addView(ImageView(activity).apply {
                setImageResource(R.drawable.app_icon)
                contentDescription = null
            }, LinearLayout.LayoutParams(dp(38), dp(38)))
            addView(
                text("PRIREREN  /  Wallet", 17, ink, true),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
            addView(text("Mainnet · Review", 13, coral))
        }
        outer.addView(header)
        outer.addView(
            View(activity).apply { setBackgroundColor(lineColor) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1))
        )

        body.setPadding(dp(19), dp(20), dp(19), dp(35))
        scroll.addView(body)
        // A zero height with weight 1 makes the scroll view fill everything below the header.
        outer.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        activity.setContentView(outer)
    }

    /**
     * Pixels are rounded to the nearest whole number; at density 1.5, dp(1) gives 1.5 + 0.5 = 2.
     */
    fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * This draws a rounded fill with a 1dp lineColor border; each call creates a new drawable.
     */
    private fun box(fill: Int, radius: Int = 12) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(radius).toFloat()
        setStroke(dp(1), lineColor)
    }

    /**
     * size is in sp, because the textSize setter uses scaled pixels, and 2dp of extra spacing is
     * added between lines.
     */
    fun text(value: String, size: Int = 16, color: Int = ink, bold: Boolean = false) =
        TextView(activity).apply {
            text = value
            textSize = size.toFloat()
            setTextColor(color)
            if (bold) setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            setLineSpacing(dp(2).toFloat(), 1f)
        }

    /**
     * The view spans the parent's full width, wraps its content's height, and gets a top margin
     * given in dp.
     */
    fun add(view: View, parent: LinearLayout = body, top: Int = 8) {
        parent.addView(
            view,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(top) }
        )
    }

    fun paragraph(value: String, parent: LinearLayout = body) =
        text(value, 15, muted).also { add(it, parent) }

    fun heading(value: String, parent: LinearLayout = body) =
        text(value, 31, ink, true).also { add(it, parent, 4) }

    /**
     * The text is monospace and selectable, so the user can copy the address.
     */
    fun address(value: String, parent: LinearLayout = body) =
        text(value, 15).apply {
            typeface = Typeface.MONOSPACE
            setTextIsSelectable(true)
        }.also { add(it, parent) }

    /**
     * A card always attaches to body with a 14dp margin and is returned so callers can pass it as
     * a parent.
     */
    fun card() = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        background = box(panelColor, 16)
        setPadding(dp(17), dp(13), dp(17), dp(18))
        add(this, top = 14)
    }

    fun button(
        label: String,
        parent: LinearLayout = body,
        primary: Boolean = false,
        action: () -> Unit
    ) = Button(activity).apply {
        text = label
        isAllCaps = false
        textSize = 16f
        // A primary button has dark text on a coral fill; any other button has ink text on a panel
        // fill.
        setTextColor(if (primary) bg else ink)
        minHeight = dp(48)
        background = box(if (primary) coral else panelColor, 10)
        setOnClickListener { action() }
    }.also { add(it, parent, 10) }

    fun input(
        label: String,
        parent: LinearLayout = body,
        secret: Boolean = false,
        decimal: Boolean = false
    ) = add(text(label, 14, muted), parent, 14).let {
        EditText(activity).apply {
            setTextColor(ink)
            setHintTextColor(muted)
            textSize = 16f
            // Decimal fields get a numeric keypad with a decimal point. Other fields get text
            // input with no suggestions, using the URI variation, or the multi-line password
            // variation when secret is set.
            inputType = if (decimal) {
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            } else {
                val visibility = if (secret) {
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_VARIATION_PASSWORD
                } else {
                    InputType.TYPE_TEXT_VARIATION_URI
                }
                InputType.TYPE_CLASS_TEXT or visibility or
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            }
            if (secret) {
                // A mnemonic is not a password login. Avoid password autofill,
                // keyboard learning, and persistent text history.
                minLines = 2
                maxLines = 4
                imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            } else {
                setSingleLine(true)
            }
            // The field's text is left out of saved instance state, so it comes back empty after
            // the activity is recreated.
            isSaveEnabled = false
            setPadding(dp(12), dp(10), dp(12), dp(10))
            background = box(bg, 8)
            // The label doubles as the field's accessibility description.
            contentDescription = label
        }.also { add(it, parent, 4) }
    }

    /**
     * Each item becomes a borderless coral button with weight 1, so the buttons share the row
     * evenly; an empty call still adds an empty row.
     */
    fun links(vararg items: Pair<String, () -> Unit>) {
        val row = LinearLayout(activity)
        add(row, top = 12)
        items.forEach { (label, action) ->
            row.addView(
                Button(
                    activity,
                    null,
                    android.R.attr.borderlessButtonStyle
                ).apply {
                    text = label
                    isAllCaps = false
                    setTextColor(coral)
                    minHeight = dp(48)
                    setOnClickListener { action() }
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
        }
    }

    fun clear() {
        body.removeAllViews()
        // The scroll position is reset so the next screen opens at its top instead of where the
        // last one was left.
        scroll.scrollTo(0, 0)
    }
}
