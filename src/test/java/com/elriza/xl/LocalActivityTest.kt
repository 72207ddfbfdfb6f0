/*
 * Each test launches LocalActivity from the manifest's launcher intent, works its Compose screen,
 * then checks toasts, saved preferences, started service intents, ShadowVpnBuilder's recorded apps
 * and Tun2socks.line. Android's part in starting a service is played by hand through
 * runStartedService, so a test that skips it sees only the queued intent. Robolectric gives each
 * test a fresh application and preferences; object state is cleared in reset().
 */
package com.elriza.xl

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import tun2socks.Tun2socks

/**
 * NATIVE graphics renders real pixels for the screenshot, and the Config lets establish() work
 * without a device.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowVpnBuilder::class])
class LocalActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = app.getSharedPreferences("txl", Context.MODE_PRIVATE)
    private lateinit var activity: LocalActivity
    private val scenarios = mutableListOf<ActivityScenario<LocalActivity>>()

    /** Starts the app as Android does, through the manifest's launcher entry. */
    private fun launch(saved: Map<String, String> = emptyMap()) {
        // commit() writes synchronously, so the strings are in place before the activity reads
        // them.
        prefs.edit().apply { saved.forEach { (k, v) -> putString(k, v) } }.commit()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        scenarios += ActivityScenario.launch<LocalActivity>(intent).onActivity { activity = it }
    }

    /**
     * Indexes text-editable nodes in screen order: on the main screen 0 to 3 are ip, port, user,
     * password; in settings 0 is the title.
     */
    private fun field(index: Int) = compose.onAllNodes(hasSetTextAction())[index]

    private fun fillLine(ip: String, port: String, user: String = "u", pass: String = "p") {
        // performTextReplacement swaps the whole text, so refilling in a loop leaves only the new
        // value.
        listOf(ip, port, user, pass).forEachIndexed { i, text -> field(i).performTextReplacement(text) }
    }

    /** Plays Android's part: builds the service from the intent that the app started. */
    private fun runStartedService(): ServiceController<LocalVpnService> {
        // nextStartedService removes the intent it returns, so repeated calls move on.
        val intent = shadowOf(app).nextStartedService
        // Runs onCreate and onStartCommand; the controller is returned so a later intent reaches
        // the same instance.
        return Robolectric.buildService(LocalVpnService::class.java, intent).create().startCommand(0, 1)
    }

    private fun assertEngineGotLine() {
        // line is set only by Tun2socks.start, so the !! fails the test when the engine was never
        // started.
        val line = Tun2socks.line!!
        assertEquals(listOf("127.0.0.1", 1080, "bob", "pw"), listOf(line.host, line.port, line.user, line.pass))
    }

    @After
    fun reset() {
        // The test thread is Robolectric's main thread, so setting the LiveData value below is
        // allowed.
        scenarios.forEach { it.close() }
        Tun2socks.stop()
        V2raySDK.isRunning().value = false
        ShadowVpnBuilder.allowed.clear()
        ShadowVpnBuilder.disallowed.clear()
        ShadowVpnBuilder.refuse = false
    }

    @Test
    fun opensWithSavedLineAndSavesScreenshot() {
        launch(mapOf("ip" to "127.0.0.1", "port" to "1080", "user" to "alice", "pass" to "secret"))
        // onNodeWithText matches whole text and fails when more than one node matches, so each
        // saved value must show exactly once.
        listOf("云帆", "线路类型", "SOCK5", "127.0.0.1", "1080", "alice", "secret", "全局加速模式", "验证", "开始加速")
            .forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("当前状态：未加速").assertExists()
        val png = File("target/screen.png")
        val screen = activity.window.decorView
        // Draws the window's decor view into a window-sized ARGB_8888 bitmap.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888).also { screen.draw(Canvas(it)) }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(png.length() > 0)
    }

    @Test
    fun importFillsFieldsAndCancelChangesNothing() {
        launch()
        // The dialog's field is picked by its dialog ancestor, since the main-screen fields also
        // take text.
        compose.onNodeWithText("导入").performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("127.0.0.1:1080:bob:pw")
        compose.onNodeWithText("确定").performClick()
        listOf("127.0.0.1", "1080", "bob", "pw").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("导入").performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("127.0.0.2:9:x:y")
        compose.onNodeWithText("取消").performClick()
        compose.onNode(isDialog()).assertDoesNotExist()
        listOf("127.0.0.1", "1080", "bob", "pw").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun checkSendsCredentialsAndReportsClosedOrBadPort() {
        launch()
        // Port 0 lets the system choose a free loopback port; with backlog 1 the check's
        // connection is queued until accept() is called below.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        fillLine("127.0.0.1", "${server.localPort}", "bob", "pw")
        compose.onNodeWithText("验证").performClick()
        assertEquals("验证成功！", ShadowToast.getTextOfLatestToast())
        // accept() after the click still works because the queued connection already carries what
        // the check sent: user and password joined by |, then a line break.
        assertEquals("bob|pw", server.accept().getInputStream().bufferedReader().readLine())
        // With the server closed the next connection is refused, which must give the failure
        // toast.
        server.close()
        compose.onNodeWithText("验证").performClick()
        assertEquals("验证失败！", ShadowToast.getTextOfLatestToast())
        // Cleared so that, if the non-numeric port shows no toast, the last assert sees null.
        ShadowToast.reset()
        field(1).performTextReplacement("abc")
        compose.onNodeWithText("验证").performClick()
        assertEquals("验证失败！", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun settingsChangeTitleSaveAutostartAndSwitchMode() {
        launch()
        compose.onNodeWithContentDescription("config").performClick()
        field(0).performTextReplacement("新标题")
        compose.onNode(hasText("新标题") and !hasSetTextAction()).assertExists()
        // In global mode the autostart switch is the only toggleable node on settings, and it
        // saves the string true at once.
        compose.onNode(isToggleable()).performClick()
        assertEquals("true", prefs.getString("boostStart", null))
        compose.onNodeWithText("全局加速模式").performClick()
        compose.onNodeWithText("白名单(选中应用加速)").performClick()
        compose.onNodeWithContentDescription("config").performClick()
        compose.onNodeWithText("白名单(选中应用加速)").assertExists()
    }

    @Test
    fun startRefusesEmptyOrNonNumericPort() {
        launch()
        // A null prepare result means VPN consent is already held, so start skips the consent
        // screen.
        ShadowVpnService.setPrepareResult(null)
        for (port in listOf("", "abc")) {
            ShadowToast.reset()
            fillLine("127.0.0.1", port)
            compose.onNodeWithText("开始加速").performClick()
            assertEquals("ip或端口不能为空！", ShadowToast.getTextOfLatestToast())
        }
        assertTrue(prefs.all.isEmpty())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun startWithConsentHeldSavesLineAndRunsTunnelForAllButThisApp() {
        launch()
        ShadowVpnService.setPrepareResult(null)
        fillLine("127.0.0.1", "1080", "bob", "pw")
        compose.onNodeWithText("开始加速").performClick()
        // prefs.all must equal this exactly: the line, mode and ticked packages as a JSON array;
        // boostStart, never toggled, is absent.
        assertEquals(
            mapOf("ip" to "127.0.0.1", "port" to "1080", "user" to "bob", "pass" to "pw", "boostMode" to "全局加速模式", "selPack" to "[]"),
            prefs.all
        )
        runStartedService()
        assertEngineGotLine()
        // Global mode must exclude exactly this app's package and nothing else.
        assertEquals(listOf(app.packageName), ShadowVpnBuilder.disallowed)
        compose.onNodeWithText("停止加速").assertExists()
        compose.onNodeWithText("当前状态：正在加速").assertExists()
    }

    @Test
    fun consentIntentStartsOnlyWhenAccepted() {
        launch()
        fillLine("127.0.0.1", "1080")
        // Without setPrepareResult, a consent intent is started for result; cancel must start
        // nothing, OK the service.
        for (result in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            compose.onNodeWithText("开始加速").performClick()
            val consent = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(consent.intent, result, null)
            assertEquals(result == Activity.RESULT_OK, shadowOf(app).nextStartedService != null)
        }
    }

    @Test
    fun stopClosesTunnel() {
        launch()
        ShadowVpnService.setPrepareResult(null)
        fillLine("127.0.0.1", "1080")
        compose.onNodeWithText("开始加速").performClick()
        val service = runStartedService()
        compose.onNodeWithText("停止加速").performClick()
        // The stop intent goes to the same running instance with startId 2, so its onStartCommand
        // closes the tunnel that instance opened.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        compose.onNodeWithText("当前状态：未加速").assertExists()
        assertEquals("已停止加速", ShadowToast.getTextOfLatestToast())
        // The temp-file descriptor from ShadowVpnBuilder.establish must be closed by the service.
        assertTrue(!ShadowVpnBuilder.tunnel!!.fileDescriptor.valid())
        assertNull(Tun2socks.line)
    }

    @Test
    fun whitelistSendsOnlyTickedApps() {
        // Installs a package labelled Demo so the whitelist lists it among installed apps.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.demo"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.demo"; nonLocalizedLabel = "Demo" }
        })
        launch()
        ShadowVpnService.setPrepareResult(null)
        compose.onNodeWithContentDescription("config").performClick()
        compose.onNodeWithText("全局加速模式").performClick()
        compose.onNodeWithText("白名单(选中应用加速)").performClick()
        compose.onNodeWithText("Demo").assertExists()
        val index = app.packageManager.getInstalledApplications(0).indexOfFirst { it.packageName == "com.example.demo" }
        // Toggles run autostart switch first, then one per app in getInstalledApplications order;
        // Demo at index 2 is node 3.
        compose.onAllNodes(isToggleable())[index + 1].performClick()
        compose.onNodeWithContentDescription("config").performClick()
        fillLine("127.0.0.1", "1080")
        compose.onNodeWithText("开始加速").performClick()
        assertEquals("[\"com.example.demo\"]", prefs.getString("selPack", null))
        runStartedService()
        assertEquals(listOf("com.example.demo"), ShadowVpnBuilder.allowed)
        assertTrue(ShadowVpnBuilder.disallowed.isEmpty())
    }

    @Test
    fun launchStartsSavedLineOnlyWhenAutostartSaved() {
        ShadowVpnService.setPrepareResult(null)
        // Autostart ticked before any line was started: the app opens and starts nothing.
        launch(mapOf("boostStart" to "true"))
        assertNull(shadowOf(app).nextStartedService)
        launch(mapOf("boostStart" to "false", "ip" to "127.0.0.1", "port" to "1080", "user" to "bob", "pass" to "pw"))
        assertNull(shadowOf(app).nextStartedService)
        // The line saved by the previous launch stays, so only autostart changes; the empty launch
        // writes nothing.
        prefs.edit().putString("boostStart", "true").commit()
        launch()
        runStartedService()
        assertEngineGotLine()
    }

    @Test
    fun tunnelThatCannotBeEstablishedLeavesProxyStopped() {
        ShadowVpnBuilder.refuse = true
        launch()
        ShadowVpnService.setPrepareResult(null)
        fillLine("127.0.0.1", "1080")
        compose.onNodeWithText("开始加速").performClick()
        runStartedService()
        compose.onNodeWithText("当前状态：未加速").assertExists()
        assertNull(Tun2socks.line)
    }
}
