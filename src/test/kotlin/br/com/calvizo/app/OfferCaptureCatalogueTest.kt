/*
 * A native-graphics Robolectric test has the reader service OCR a drawn offer screenshot twice.
 * The confirmed card is saved through a ContentProvider registered under the media authority. The
 * catalogue page in MainActivity then lists the card and removes it once the test approves the
 * delete request. Screen lookups walk WindowManagerGlobal's root views, so dialogs and menus are
 * searched together with the activity. The OCR and the save finish later, so each wait polls with
 * real sleeps while idling the main looper.
 */
package br.com.calvizo.app

import android.app.Activity
import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import br.com.calvizo.backend.BackendStandIn
import java.io.File
import java.io.FileNotFoundException
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Test stand-in for Android's media provider: images kept as files; the test plays the user who approves a delete request. */
class MediaStandIn : ContentProvider() {
    /**
     * Files live in a media folder under the provider's cache directory, created on first use. The
     * property is lazy because context is available only after the provider is attached.
     */
    private val dir by lazy { File(context!!.cacheDir, "media").apply { mkdirs() } }
    /**
     * The last path segment of the URI is the file name, so each id maps to exactly one file.
     */
    private fun file(uri: Uri) = File(dir, uri.lastPathSegment!!)
    override fun onCreate() = true
    /**
     * The new id is one more than the number of files already present, so the first insert gets id
     * 1. The empty file is created at once so openFile and query can find it.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, (dir.list()!!.size + 1).toLong()).also { file(it).createNewFile() }
    /**
     * A URI whose file was never inserted, or has been deleted, throws FileNotFoundException. The
     * mode string is parsed into ParcelFileDescriptor flags.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri).takeIf(File::exists) ?: throw FileNotFoundException(), ParcelFileDescriptor.parseMode(mode))
    /**
     * The cursor has one _id row while the file exists and no rows after deletion, so existence
     * shows through query.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(arrayOf("_id")).apply { if (file(uri).exists()) addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * update changes nothing and reports one row only while the file exists.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = if (file(uri).exists()) 1 else 0
    /**
     * delete reports one row only when a file was actually removed.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = if (file(uri).delete()) 1 else 0
    override fun getType(uri: Uri) = "image/jpeg"
    /**
     * Every call returns, under result, a PendingIntent built from an Intent whose action is the
     * method name. The test itself answers whatever request that starts.
     */
    override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply {
        putParcelable("result", PendingIntent.getActivity(context, 0, Intent(method), PendingIntent.FLAG_IMMUTABLE))
    }
}

/**
 * NATIVE graphics makes Canvas really draw the text, so the OCR has pixels to read.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OfferCaptureCatalogueTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("drivemax", Context.MODE_PRIVATE)
    private val backend = BackendStandIn.start()

    @After
    fun stop() = backend.stop()

    /**
     * Runs every main-looper task that is due now, without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The semantics roots of every window shown (activity, dialogs, popups). */
    private fun roots(): List<SemanticsNode> {
        // Idles first, so windows opened by pending tasks are already in the list.
        idle()
        // WindowManagerGlobal and its mViews field are hidden platform API, reached by reflection.
        // mViews holds the root view of each added window.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        // Descends until it finds a Compose ViewRootForTest and takes its unmerged semantics root,
        // so merged children still appear as separate nodes.
        fun find(view: View): List<SemanticsNode> = when (view) {
            is ViewRootForTest -> listOf(view.semanticsOwner.unmergedRootSemanticsNode)
            is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it)) }
            else -> emptyList()
        }
        return views.toList().flatMap(::find)
    }

    private fun nodes(): List<SemanticsNode> {
        // Walks depth-first, parent before children, so nodes follow window order and later
        // windows come last.
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return roots().flatMap(::all)
    }

    /**
     * Collects every Text entry of every node; nodes without text add nothing.
     */
    private fun texts() = nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Clicks the clickable node that holds this text (the last one shown: dialogs and menus lie on top). */
    private fun click(text: String) {
        // last throws NoSuchElementException if no node shows the text. Taking the last match
        // prefers the topmost window.
        var node: SemanticsNode? = nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        // Climbs from the text node to the nearest ancestor with a click action, because the text
        // node itself may have none.
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        checkNotNull(node) { text }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * Polls every 50 ms with a real sleep plus main-looper idling. After 90 s of wall time, check
     * fails with the given label.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 90_000
        while (!condition()) { check(System.currentTimeMillis() < deadline) { what }; Thread.sleep(50); idle() }
    }

    @Test
    fun aCardTheReaderSavedIsListedInTheCatalogueAndTheApprovedDeletionRemovesIt() {
        // The provider must be registered under the media authority before any capture is written.
        Robolectric.setupContentProvider(MediaStandIn::class.java, "media")
        val owner = signInPaidDriver(backend, app, "capturas@exemplo.example")
        prefs.edit().putBoolean("auto_read_enabled", true).putBoolean("auto_read_consent", true)
            .putBoolean(OfferCaptures.ENABLED, true).commit()
        val reader = connectedReader()
        // leases is a private field reached by reflection. The test acquires a lease itself before
        // each recognized call, and outstanding counts leases not yet returned.
        val leases = OfferAccessibilityService::class.java.getDeclaredField("leases").apply { isAccessible = true }.get(reader) as OcrJobLeases
        // A white 1080 × 1400 bitmap gets the card's five lines in black, 100 px apart, starting
        // at y = 200.
        val screen = Bitmap.createBitmap(1080, 1400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val paint = Paint().apply { color = Color.BLACK; textSize = 52f; isAntiAlias = true }
        listOf("UberX", "R$ 18,50", "5 min (2,1 km)", "15 min (8,4 km)", "Aceitar")
            .forEachIndexed { index, line -> Canvas(screen).drawText(line, 60f, 200f + index * 100f, paint) }
        // Two screenshots of the same card, 200 ms apart, confirm it (OcrFrameConfirmation, OfferReadConfirmation): the
        // second, with the same pixels, reuses the first one's reading (OcrPixelChecks); the confirmed card is saved.
        repeat(2) {
            // A null lease fails the test through !!.
            val lease = leases.acquire(SystemClock.elapsedRealtime())!!
            reader.recognized(screen, "com.ubercab.driver", 0, false, lease, SystemClock.elapsedRealtime())
            // outstanding returning to 0 is taken as the end of that frame's OCR job.
            waitFor("ocr") { leases.outstanding == 0 }
            // Advancing the looper clock 200 ms places the second frame that long after the first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }
        waitFor("capture saved") { OfferCaptureCatalogueStore.load(app, owner).rows.isNotEmpty() }
        assertEquals(1L, prefs.getLong("auto_ocr_cache_hits", 0L))
        val saved = OfferCaptureCatalogueStore.load(app, owner).rows.single()!!
        // The decision id joins the provider package and the saved token with a colon.
        assertEquals("com.ubercab.driver:${saved.token}", saved.decisionId)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click("Semáforo")
        click("Leitura e acesso")
        click("Cartões de Ofertas")
        // The open-image label appears once a card row is drawn.
        waitFor("card listed") { "Abrir imagem" in texts() }

        click("Selecionar todos")
        click("Ações")
        // Excluir is clicked twice, because click picks the topmost match: first in the actions
        // menu, then on what that opens.
        click("Excluir")
        click("Excluir")
        // The user approves Android's delete request: the provider removes the image and answers RESULT_OK.
        val request = shadowOf(activity).lastIntentSenderRequest
        // Deleting through the resolver removes the file from MediaStandIn, so later queries for
        // that URI find no row.
        app.contentResolver.delete(Uri.parse(saved.uri), null, null)
        // RESULT_OK goes to the launcher registered under the request's code.
        activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, null)
        waitFor("card removed") { "Nenhum cartão salvo neste período." in texts() }
        assertTrue(texts().toString(), "1 imagem(ns) excluída(s). Financeiro preservado." in texts())
        // rows may hold nulls, so they are filtered out before checking that none remain.
        assertTrue(OfferCaptureCatalogueStore.load(app, owner).rows.filterNotNull().isEmpty())
    }
}
