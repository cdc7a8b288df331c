/*
 * Shows one of the app's documentation pages in English or Persian. open starts the activity with
 * the page's ordinal as an extra. onCreate turns that back into a Page, picks a language from
 * saved state or the device locale, and show asks Document.load for the text. load reads the
 * bundled page, adapts it through tell, and lets branding storage replace branded pages. It then
 * parses the markup with format into a title, a preamble and foldable sections, falling back to
 * plain text or an empty page on failure, and show lays the result out in the direction of the
 * language actually shown.
 */
package com.cynonex.modbusclient

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.isVisible
import com.cynonex.modbusclient.databinding.ActivityInfoBinding
import com.cynonex.modbusclient.databinding.ItemDocSectionBinding
import com.cynonex.modbusclient.ui.ManagerSheets
import java.util.Locale

class InfoActivity : AppCompatActivity() {
    private lateinit var binding: ActivityInfoBinding

    /**
     * Set once in onCreate from the intent; show reads it on every redraw.
     */
    private lateinit var page: Page
    /**
     * The language on screen; show overwrites it with the language the document actually came back
     * in, and onSaveInstanceState keeps it across recreation.
     */
    private var language: Language = Language.EN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The extra holds a Page ordinal (see open); a missing extra gives 0, which is GUIDE, and
        // an out-of-range number also falls back to GUIDE.
        page = Page.entries.getOrNull(intent.getIntExtra(EXTRA_PAGE, 0)) ?: Page.GUIDE
        // A saved name that matches no entry falls through to the locale check, so without saved
        // state only a device language of fa starts in Persian.
        language = savedInstanceState?.getString(STATE_LANGUAGE)
            ?.let { saved -> Language.entries.firstOrNull { it.name == saved } }
            ?: if (Locale.getDefault().language == PERSIAN) Language.FA else Language.EN

        binding.buttonBack.setOnClickListener { finish() }
        binding.buttonLanguage.setOnClickListener {
            // Toggling rebuilds the whole page; show may then settle on a different language if
            // branding storage does not provide the requested one.
            language = language.other()
            show()
        }
        show()
    }

    override fun onResume() {
        super.onResume()
        BrandTask.apply(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the language is saved; the page comes back from the intent.
        outState.putString(STATE_LANGUAGE, language.name)
    }

    private fun show() {
        // load catches read and format failures itself, so show always receives a document.
        val shown = Document.load(this, page, language)
        // Adopting the shown language keeps the button label, text direction and saved state
        // consistent with the text on screen.
        language = shown.language
        val document = shown.document

        binding.textTitle.text = document.title
        binding.buttonLanguage.text = language.switchTo

        // The button only appears when the other language really has something to offer.
        val otherIsOffered = Document.languageOf(this, page, language.other()) != language
        binding.buttonLanguage.visibility = if (otherIsOffered) View.VISIBLE else View.GONE

        val rtl = language.rtl
        val direction = if (rtl) View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_LTR
        // Gravity.RIGHT and LEFT are absolute, so alignment follows the chosen language rather
        // than the device's layout direction.
        val gravity = if (rtl) Gravity.RIGHT else Gravity.LEFT
        val layoutDirection = if (rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR

        binding.textBody.text = document.preamble
        binding.textBody.isVisible = document.preamble.isNotBlank()

        // Clearing first stops sections from piling up when show runs again after a language
        // switch.
        binding.listSections.removeAllViews()
        document.sections.forEach { section ->
            addSection(section, direction, gravity, layoutDirection)
        }

        for (view in listOf(binding.textTitle, binding.textBody)) {
            view.textDirection = direction
            view.gravity = gravity
        }

        // Each rebuilt page starts from the top.
        binding.scrollBody.scrollTo(0, 0)
    }

    private fun addSection(
        section: Document.Section,
        direction: Int,
        gravity: Int,
        layoutDirection: Int,
    ) {
        // Attaching immediately to listSections adds sections in document order.
        val item = ItemDocSectionBinding.inflate(layoutInflater, binding.listSections, true)
        item.textHeading.text = section.heading
        item.textHeading.textDirection = direction
        item.textHeading.gravity = gravity
        item.textSection.text = section.body
        item.textSection.textDirection = direction
        item.textSection.gravity = gravity
        // Mirrors the order of the heading row's children for right-to-left languages.
        item.rowHeading.layoutDirection = layoutDirection

        // Tapping the heading folds the section open or shut.
        item.rowHeading.setOnClickListener {
            // The section's own visibility is the only fold state: a hidden section opens, a
            // visible one closes, and the chevron turns to match.
            val open = item.textSection.visibility != View.VISIBLE
            item.textSection.isVisible = open
            item.iconChevron.rotation = if (open) CHEVRON_OPEN else 0f
        }
    }

    /**
     * Every documentation page the app owns. A page with a `brand` can be
     * replaced by a branded document.
     */
    enum class Page(val stem: String, val brand: BrandPage?) {
        /**
         * Pages travel between open and onCreate by ordinal, so GUIDE being first makes it the
         * default, and reordering entries changes which page an ordinal means.
         */
        GUIDE("guide", null),
        ABOUT("about", BrandPage.ABOUT),
        CONTACT("contact", BrandPage.CONTACT),
    }

    /** The languages a page can be read in. */
    enum class Language(
        val suffix: String,
        val rtl: Boolean,
        val switchTo: String,
        val brand: BrandLanguage,
    ) {
        /**
         * switchTo is the button label shown while this language is on screen.
         */
        EN("en", rtl = false, switchTo = "فارسی", brand = BrandLanguage.EN),
        FA("fa", rtl = true, switchTo = "English", brand = BrandLanguage.FA),
        ;

        /**
         * With exactly two entries, each language's other is the remaining one.
         */
        fun other(): Language = if (this == EN) FA else EN

        companion object {
            /**
             * first throws when no entry carries that brand language; it is reached only through
             * read, whose callers wrap it in runCatching.
             */
            fun of(language: BrandLanguage): Language = entries.first { it.brand == language }
        }
    }

    /** A documentation page: its title, the text before the first heading, and its sections. */
    class Document(val title: String, val preamble: CharSequence, val sections: List<Section>) {
        class Section(val heading: String, val body: CharSequence)

        /** The document to show, and the language it is shown in. */
        class Shown(val document: Document, val language: Language)

        companion object {
            /**
             * Reads a page in the requested language. An unreadable page is shown
             * empty; one that cannot be formatted is shown as plain text.
             */
            fun load(context: Context, page: Page, requested: Language): Shown {
                // Any read failure lands here, including ones thrown by branding storage or
                // Language.of.
                val loaded = runCatching {
                    val (raw, shownIn) = read(context, page, requested)
                    shownIn to raw
                }

                val (shownIn, raw) = if (loaded.isSuccess) {
                    loaded.getOrThrow()
                } else {
                    // An unreadable page keeps the requested language, so the caller's language
                    // does not change.
                    return Shown(empty(), requested)
                }

                // Formatting is tried separately, so a markup problem still shows the text that
                // was read.
                val formatted = runCatching { format(context, raw, shownIn.rtl) }
                val document = if (formatted.isSuccess) formatted.getOrThrow() else plain(raw)
                return Shown(document, shownIn)
            }

            /**
             * The language a page would be shown in when asked for in [requested].
             * Pages without a brand are always shown in the requested language.
             */
            fun languageOf(context: Context, page: Page, requested: Language): Language {
                // Unbranded pages skip reading entirely.
                if (page.brand == null) return requested
                // A failed read reports the requested language, which makes show offer the switch
                // button.
                return runCatching { read(context, page, requested).second }
                    .getOrDefault(requested)
            }

            /**
             * The page's text and the language it is in: the built-in document, or
             * for a branded page the document branding storage gives for it.
             */
            private fun read(context: Context, page: Page, requested: Language): Pair<String, Language> {
                // The bundled text is read and adapted even for branded pages, where it is passed
                // on to branding storage.
                val bundled =
                    tell(
                        context = context,
                        text =
                            DefaultDocuments.read(
                                context,
                                page.stem,
                                requested.suffix,
                                Features.neutral,
                            ),
                    )

                // Unbranded pages are always in the requested language.
                val brand = page.brand ?: return bundled to requested
                val text =
                    BrandingStorage
                        .document(
                            context,
                            brand,
                            requested.brand,
                            bundled,
                        )

                // The language comes from what storage returned, not from the request, which is
                // how a page can appear in a language other than the one asked for.
                return text.text to Language.of(text.language)
            }

            /**
             * Adapts a document to this build: its track, its identity, and the
             * names it goes by.
             */
            private fun tell(context: Context, text: String): String {
                val identity = BrandingStorage.identity(context)
                // maker holds only when the build is not neutral and the branding identity's name
                // equals the app_name string.
                val maker =
                    !Features.neutral &&
                        identity.name == context.getString(R.string.app_name)

                val appLabel = context.applicationInfo.loadLabel(context.packageManager).toString()
                // The track adjustment runs first, the identity adjustment works on its result,
                // and substituting the identity name and installed app label comes last.
                val told = GuideText.forIdentity(GuideText.forTrack(text, Features.isLab), maker)

                return GuideText.substitute(told, identity.name, appLabel)
            }

            /**
             * Turns the page's markup into a document: a `# ` title, `# ` or `## `
             * section headings, `- ` bullets and `[kind:NAME]` symbol lines.
             */
            fun format(context: Context, raw: String, rtl: Boolean): Document {
                // preamble gathers text before the first heading; body gathers the current block
                // and is swapped for a fresh builder by close at each heading.
                val preamble = SpannableStringBuilder()
                val sections = mutableListOf<Section>()

                var title: String? = null
                var heading: String? = null
                var body = SpannableStringBuilder()

                // Example: lines '# Guide', 'Intro', '## Setup', '- Wi-Fi' give title Guide,
                // preamble Intro and one section Setup whose body is a bullet mark followed by
                // Wi-Fi.
                for (line in raw.lines()) {
                    // Markers are recognised after trimming, so indented markers count, while
                    // ordinary lines are appended untrimmed.
                    val trimmed = line.trim()

                    when {
                        // Only the first `# ` line becomes the title; later ones fall to the next
                        // branch and open sections.
                        trimmed.startsWith(TITLE) && title == null -> {
                            title = trimmed.removePrefix(TITLE)
                        }

                        trimmed.startsWith(TITLE) -> {
                            // close files the text gathered so far under the previous heading
                            // before heading changes.
                            body = close(body, rtl, heading, preamble, sections)
                            heading = trimmed.removePrefix(TITLE)
                        }

                        // A `## ` line never matches TITLE, because its second character is not a
                        // space.
                        trimmed.startsWith(HEADING) -> {
                            body = close(body, rtl, heading, preamble, sections)
                            heading = trimmed.removePrefix(HEADING)
                        }

                        trimmed.startsWith(KIND) -> {
                            widget(context, body, trimmed)
                        }

                        trimmed.startsWith(BULLET) -> {
                            body.append(BULLET_MARK).append(trimmed.removePrefix(BULLET)).append('\n')
                        }

                        else -> body.append(line).append('\n')
                    }
                }

                // Closing after the loop keeps the final block, which no further heading would
                // close.
                body = close(body, rtl, heading, preamble, sections)

                // In right-to-left text, Latin runs are set in bold.
                if (rtl) boldLatinRuns(preamble)

                // A page with no `# ` line gets an empty title.
                return Document(title.orEmpty(), preamble.trimEnd(), sections)
            }

            private fun close(
                body: SpannableStringBuilder,
                rtl: Boolean,
                heading: String?,
                preamble: SpannableStringBuilder,
                sections: MutableList<Section>,
            ): SpannableStringBuilder {
                // Trailing blank lines are dropped; copying the trimmed sequence into a new
                // builder keeps its spans.
                val text = SpannableStringBuilder(body.trimEnd())
                if (rtl) boldLatinRuns(text)

                // heading is never reset to null in format, so only the block before the first
                // heading reaches the preamble; a heading followed directly by another yields a
                // section with an empty body.
                if (heading != null) {
                    sections += Section(heading, text)
                } else {
                    preamble.append(text)
                }
                return SpannableStringBuilder()
            }

            /** An empty document, shown when the page could not be read. */
            private fun empty(): Document = Document("", "", emptyList())

            /** The document as plain text, with only its title line taken out. */
            fun plain(raw: String): Document {
                // When titleOf yields nothing, no line is removed.
                val title = BrandingRules.titleOf(raw).orEmpty()
                // Every line equal to `# ` plus the title is dropped, repeats included; headings
                // and bullets stay as raw markup.
                val body = raw.lines().filterNot { title.isNotEmpty() && it.trim() == "$TITLE$title" }
                return Document(title, body.joinToString("\n").trim(), emptyList())
            }

            /** Turns a `[kind:NAME]` line into the kind's symbol followed by the rest of the line. */
            private fun widget(context: Context, body: SpannableStringBuilder, line: String) {
                // Example: '[kind:NAME] Reads a value' gives kind NAME and rest 'Reads a value'. A
                // line without ']' is kept as it is.
                val split = line.indexOf(']')
                if (split < 0) {
                    body.append(line).append('\n')
                    return
                }

                val kind = line.substring(KIND.length, split)
                val rest = line.substring(split + 1).trimStart()

                val drawable =
                    WidgetKind.entries
                        .firstOrNull { it.name == kind }
                        ?.let { drawSymbol(context, ManagerSheets.iconFor(it)) }

                // An unknown kind, or one whose icon cannot be loaded, drops the marker and keeps
                // only the text.
                if (drawable == null) {
                    body.append(rest).append('\n')
                    return
                }

                val start = body.length
                body.append(SYMBOL_SLOT)
                // span runs from start to the current end, so the image covers just the single
                // SYMBOL_SLOT character.
                span(body, ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), start)
                body.append("  ").append(rest).append('\n')
            }

            /** Loads a drawable resource, sized and tinted for use inside the text. */
            private fun drawSymbol(context: Context, res: Int): Drawable? {
                val drawable =
                    AppCompatResources.getDrawable(context, res) ?: return null
                // mutate keeps this size and tint from reaching other users of the same drawable
                // resource.
                val source = drawable.mutate()

                val px = context.resources.dp(SYMBOL_DP)
                // ImageSpan draws within these bounds; 22 dp at density 2.0 gives a 44 by 44 px
                // square.
                source.setBounds(0, 0, px, px)

                DrawableCompat.setTint(source, ContextCompat.getColor(context, R.color.doc_heading))
                return source
            }

            /** Sets runs of Latin text, with the punctuation inside them, in bold. */
            private fun boldLatinRuns(body: SpannableStringBuilder) {
                val text = body.toString()
                var index = 0

                // Example: in 'Modbus TCP: ' followed by Persian text, the run starts at M, grows
                // over the space and colon, stops at the first Persian letter, then sheds the
                // trailing colon and space, so only 'Modbus TCP' is bold.
                while (index < text.length) {
                    if (!text[index].isLatin()) {
                        index++
                        continue
                    }

                    var end = index
                    // Digits and in-word punctuation extend a run but cannot start one; only a
                    // Latin letter does.
                    while (end < text.length &&
                        (text[end].isLatin() || text[end].isDigit() || text[end] in INSIDE_A_WORD)
                    ) {
                        end++
                    }
                    // Trailing punctuation is left out of the run.
                    while (end > index && text[end - 1] in TRAILING) end--

                    body.setSpan(StyleSpan(Typeface.BOLD), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // The character at end is neither a letter nor part of the run, so skipping it
                    // loses nothing; a run always keeps its first letter, since TRAILING holds no
                    // letters.
                    index = end + 1
                }
            }

            private fun span(body: SpannableStringBuilder, what: Any, start: Int) {
                body.setSpan(what, start, body.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            /**
             * applyDimension scales by screen density and toInt truncates the fraction.
             */
            private fun Resources.dp(value: Float): Int =
                TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, displayMetrics)
                    .toInt()

            /** Characters that may sit inside a Latin run without ending it. */
            private val INSIDE_A_WORD = "-_./'’@+&: ".toSet()
            /**
             * A subset of INSIDE_A_WORD, so a run can take these characters in and then give them
             * back at its end; underscores and apostrophes are kept at the end.
             */
            private val TRAILING = " :./-&+@".toSet()

            /**
             * ASCII letters only; accented letters neither start nor extend a run.
             */
            private fun Char.isLatin(): Boolean =
                this in 'a'..'z' || this in 'A'..'Z'

            private const val TITLE = "# "
            private const val HEADING = "## "
            private const val BULLET = "- "
            private const val KIND = "[kind:"
            private const val BULLET_MARK = "•  "
            private const val SYMBOL_SLOT = " "

            private const val HEADING_SCALE = 1.15f
            private const val SYMBOL_DP = 22f
        }
    }

    companion object {
        private const val EXTRA_PAGE = "page"
        private const val STATE_LANGUAGE = "language"
        /**
         * Compared with Locale.language, the device language's ISO 639 code.
         */
        private const val PERSIAN = "fa"
        /**
         * Degrees the chevron turns while its section is open.
         */
        private const val CHEVRON_OPEN = 90f

        /**
         * Passes the page as its ordinal, the form onCreate reads back.
         */
        fun open(context: Context, page: Page) {
            context.startActivity(
                Intent(context, InfoActivity::class.java)
                    .putExtra(EXTRA_PAGE, page.ordinal),
            )
        }
    }
}
