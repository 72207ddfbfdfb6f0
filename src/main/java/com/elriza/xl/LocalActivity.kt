/*
 * Shows one screen that collects SOCKS5 server settings, keeps them in the "txl" shared
 * preferences, and starts or stops a VPN-backed proxy through the SDK object. Saved values seed
 * remembered Compose state in LocalContent. The start button writes that state back to
 * preferences, and startProxy then copies it into the shared socks5Config. startProxy first asks
 * VpnService for consent; when an intent comes back, the launcher field finishes the start with
 * that same config once the user accepts. onCreate repeats the start with no user input when the
 * autostart flag was saved, and the SDK's running LiveData drives the status shown on screen.
 */
package com.elriza.xl

import android.net.VpnService
import android.os.Bundle
import android.os.StrictMode
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicSecureTextField
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.TextObfuscationMode
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterVintage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.painterResource
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.MutableLiveData
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.elriza.xl.bean.Socks5Config
import com.elriza.xl.common.Utils
import com.elriza.xl.dto.AppInfo
import com.elriza.xl.extension.toast
import com.google.gson.Gson
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * Owns the single Socks5Config and callback that every start path hands to the SDK, so a start
 * resumed after VPN consent uses exactly the values that startProxy wrote.
 */
class LocalActivity : ComponentActivity() {
    /**
     * Registered as a property initializer so it exists before the activity reaches STARTED, as
     * the Activity Result API requires. The lambda reads socks5Config and callback only when a
     * result arrives, so their later declaration does not matter. A denied or cancelled consent,
     * meaning any result other than RESULT_OK, starts nothing and shows nothing.
     */
    private val requestVpnPermission =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                V2raySDK.startSocks5Proxy(this@LocalActivity, socks5Config, callback)
            }
        }

    /**
     * startProxy changes this object in place on every start; both callers pass this instance,
     * which lets the consent callback above reuse the filled-in values.
     */
    private val socks5Config = Socks5Config()
    private val callback = LocalCallback()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Permitting every thread-policy operation lets checkSock5 connect a blocking socket from
        // a click handler on the main thread without StrictMode's network-on-main-thread check
        // stopping it.
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)
        setContent {
            LocalContent()
        }

        // Only the bottom padding comes from the system bars, so content clears the navigation
        // bar, while the top is left to the statusBarsPadding spacer in LocalContent.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView.rootView) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            // 应用安全内边距，底部留出系统导航栏高度
            v.setPadding(
                v.paddingLeft,
                v.paddingTop,
                v.paddingRight,
                systemBars.bottom,

                )
            insets // Return the unchanged insets
        }
        // readData gives an empty string for a missing key, and "".toBoolean() is false, so a
        // fresh install never autostarts.
        val boostStart = readData("boostStart").toBoolean()
        if (boostStart) {
            // With nothing saved, the empty JSON string parses to null, hence the emptyList
            // fallback; saved entries come back as strings because they were written from a list
            // of package names.
            val proxyApp = Gson().fromJson(readData("selPack"), List::class.java) ?: emptyList<Any>()
            // Runs before any UI input, straight from saved values; if the saved port is empty or
            // not a number, startProxy returns without starting anything.
            startProxy(
                socks5Config,
                ip = readData("ip"),
                port = readData("port"),
                user = readData("user"),
                pass = readData("pass"),
                proxyApp = proxyApp,
                mode = readData("boostMode")
            )
        }
    }

    /**
     * Builds the screen from remembered state seeded once from preferences. It shows either a main
     * view with connection fields and verify/start buttons or, when the header icon flips
     * showConfig, a settings view with autostart, title, mode and per-app selection. Edits stay in
     * this state until the start button saves them, except for the autostart checkbox, which saves
     * at once.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun LocalContent() {
        var showImportDialog by remember { mutableStateOf(false) }
        var showImportText by remember { mutableStateOf("") }
        val ip = remember { TextFieldState(readData("ip")) }
        val port = remember { TextFieldState(readData("port")) }
        val user = remember { TextFieldState(readData("user")) }
        val pass = remember { TextFieldState(readData("pass")) }
        val title = remember { TextFieldState("云帆") }
        // A missing saved mode reads as empty and is replaced with the first dropdown option, so
        // the label and startProxy are not handed an empty mode from here.
        var curBoostMode by remember { mutableStateOf(readData("boostMode")) }
        if (curBoostMode == "") {
            curBoostMode = "全局加速模式"
        }
        var isRunning by remember { mutableStateOf(false) }
        var showConfig by remember { mutableStateOf(false) }
        // 上次开机是否在加速
        var boostStart by remember { mutableStateOf(readData("boostStart").toBoolean()) }
        val packmanager = this.baseContext.packageManager
        // A plain ArrayList, not snapshot state. The settings view fills it during composition and
        // reads it later in the same pass. It loads only once, because the fill is skipped while
        // the list is non-empty.
        val packages = remember { arrayListOf<AppInfo>() }
        // 上次已选择应用包名列表
        val boostApps = Gson().fromJson(readData("selPack"), List::class.java)
        // Holds package names as strings. Because it is a snapshot list, ticking a checkbox
        // recomposes the rows. startProxy receives this list directly, and Gson serializes it for
        // selPack.
        val selectedPackages = remember {
            mutableStateListOf<String>().apply {
                boostApps?.forEach {
                    add("$it")
                }
            }
        }
        // 检查socks5是否连接上
        val running: MutableLiveData<Boolean> = V2raySDK.isRunning()
        // isRunning follows the SDK's running flag. The start/stop button label, its action and
        // the status line all read it. The observer is added once, not on every recomposition.
        LaunchedEffect(Unit) {
            // Observing with the activity as lifecycle owner ties the observer to the activity's
            // lifecycle rather than to this composition, and updates arrive on the main thread.
            running.observe(this@LocalActivity) {
                Utils.log("$it", Thread.currentThread().stackTrace[2])
                isRunning = it
            }
        }
        val scrollState = rememberScrollState()
        Column(
            horizontalAlignment = Alignment.Start,
        ) {
            // Pads by the status bar height, which the decor-view listener in onCreate leaves to
            // Compose.
            Spacer(Modifier.statusBarsPadding())
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Spacer(Modifier.width(10.dp))
                Image(
                    painter = painterResource(id = R.drawable.logo_min),
                    contentDescription = "logo",
                    modifier = Modifier.size(22.dp)
                )
                // Equal-weight spacers on both sides of the title center it between the logo and
                // the settings icon.
                Spacer(Modifier.weight(1f))
                // Reads the title state, so edits made in the settings view show here immediately.
                Text("${title.text}", fontSize = 18.sp)
                Spacer(Modifier.weight(1f))
                Icon(
                    imageVector = Icons.Default.FilterVintage,
                    contentDescription = "config",
                    modifier = Modifier.size(22.dp).clickable {
                        // Switches between the main and settings views; both read the same
                        // remembered state, so switching loses nothing typed.
                        showConfig = !showConfig
                    },
                )
                Spacer(Modifier.width(10.dp))
            }
            Row(
                modifier = Modifier.fillMaxWidth().fillMaxHeight().padding(20.dp)
                    .shadow(
                        elevation = 8.dp,
                        shape = RoundedCornerShape(8.dp)
                    ) // 外层阴影效果
                    .border(1.dp, Color.LightGray, RoundedCornerShape(8.dp)) // 边框
                    .background(Color.White, RoundedCornerShape(8.dp))
                    .padding(16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top


            ) {
                if (!showConfig) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,

                            ) {
                            Text("线路类型")
                            Spacer(Modifier.weight(1f))
                            Text("SOCK5")
                            Spacer(Modifier.width(10.dp))
                            Button(
                                onClick = {
                                    showImportDialog = true
                                },
                                shape = RoundedCornerShape(3.dp),        // 自定义圆角半径
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFF409EFF),  // 按钮背景色
                                    contentColor = Color.White           // 文字颜色
                                ),
                                contentPadding = PaddingValues(
                                    horizontal = 20.dp,
                                    vertical = 2.dp
                                )

                            ) {
                                Text("导入")
                            }
                        }
                        // 输入框区
                        InputRow("IP/域名", ip)
                        InputRow("线路端口", port)
                        InputRow("线路账号", user)
                        InputRow("线路密码", pass)
                        Spacer(Modifier.height(10.dp))
                        Row(verticalAlignment = Alignment.Top) {
                            // Only displays the mode; it is chosen in the settings view's
                            // dropdown.
                            Text(curBoostMode)
                        }
                        Spacer(Modifier.height(10.dp))

                        // 按钮区
                        // 验证、加速按钮
                        Row(verticalAlignment = Alignment.Top) {
                            // checkSock5 shows its own failure toast, so only success is reported
                            // here; the click blocks the main thread for up to the one-second
                            // connect timeout.
                            Button(
                                onClick = {
                                    if (checkSock5(
                                            ip = ip.text.toString(),
                                            port = port.text.toString(),
                                            user = user.text.toString(),
                                            pass = pass.text.toString()
                                        )
                                    ) {
                                        toast(this@LocalActivity, "验证成功！")
                                    }

                                },
                                shape = RoundedCornerShape(3.dp),        // 自定义圆角半径
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color.Gray,  // 按钮背景色
                                    contentColor = Color.White           // 文字颜色
                                ),
                                contentPadding = PaddingValues(20.dp, 2.dp)
                            ) {
                                Text("验证")
                            }
                            Spacer(Modifier.width(10.dp))
                            Button(
                                onClick = {
                                    if (isRunning) {
                                        // While the SDK reports running, the same button stops the
                                        // proxy, with the default toast.
                                        stopProxy()
                                    } else {
                                        // An empty host, or a port such as "" or "abc", is
                                        // rejected before anything is saved; toIntOrNull also
                                        // rejects numbers beyond Int range.
                                        if (ip.text.toString() == "" || port.text.toString().toIntOrNull() == null) {
                                            toast(this@LocalActivity, "ip或端口不能为空！")
                                            return@Button
                                        }
                                        // 保存配置
                                        saveData("ip", ip.text.toString())
                                        saveData("port", port.text.toString())
                                        saveData("user", user.text.toString())
                                        saveData("pass", pass.text.toString())
                                        // The mode is written only here, so a mode picked in
                                        // settings persists only once a start passes validation.
                                        saveData("boostMode", curBoostMode)
                                        // Serialized as a JSON array of strings, which onCreate
                                        // and LocalContent parse back with Gson on the next
                                        // launch.
                                        val json = Gson().toJson(selectedPackages)
                                        saveData("selPack", json)
                                        // 启动代理
                                        startProxy(
                                            socks5Config,
                                            ip = ip.text.toString(),
                                            port = port.text.toString(),
                                            user = user.text.toString(),
                                            pass = pass.text.toString(),
                                            proxyApp = selectedPackages,
                                            mode = curBoostMode
                                        )
                                    }

                                },
                                modifier = Modifier.width(200.dp),
                                shape = RoundedCornerShape(3.dp),        // 自定义圆角半径
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFF409EFF),  // 按钮背景色
                                    contentColor = Color.White           // 文字颜色
                                ),
                                contentPadding = PaddingValues(20.dp, 2.dp)
                            ) {
                                Text(if (isRunning) "停止加速" else "开始加速")
                            }
                        }
                        // Takes the remaining column height so the contact and status lines sit
                        // below the buttons at the bottom.
                        Spacer(Modifier.weight(1f))
                        Row {
                            Text("官方:www.yunfan.example\r\n如需购买IP请联系代理")
                        }
                        Spacer(Modifier.height(10.dp))
                        Row {
                            // Changes only when the LiveData observer above reports a new SDK
                            // state, not when a button is pressed.
                            Text(if (isRunning) "当前状态：正在加速" else "当前状态：未加速")
                        }
                    }
                } else {
                    // Only this view scrolls, since the installed-app list can be far taller than
                    // the card.
                    Column(
                        modifier = Modifier.verticalScroll(scrollState),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("部分设置更改后，需要重新加速才会生效")
                        // 开机是否启动加速
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Unlike the connection fields, the autostart choice is written to
                            // preferences as soon as it changes, and onCreate reads it on the next
                            // launch.
                            Checkbox(
                                checked = boostStart, onCheckedChange = {
                                    boostStart = it
                                    saveData("boostStart", it.toString())
                                }
                            )
                            Text("启动后自动开始加速")
                        }
                        InputRow("标题", title)
                        // 加速模式，单选
                        Row(verticalAlignment = Alignment.Top) {
                            // Code elsewhere matches the second option by substring, so renaming
                            // it changes when the app list loads and appears.
                            val options = listOf("全局加速模式", "白名单(选中应用加速)")
                            var expanded by remember { mutableStateOf(false) }
                            val containerColor = Color.White
                            val textColor = Color.Black
                            val borderColor = Color(0xFFE0E0E0)
                            Box(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                                ExposedDropdownMenuBox(
                                    expanded = expanded,
                                    onExpandedChange = { expanded = it },
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    // 白名单模式下加载已安装应用
                                    if (curBoostMode.contains("白名单") && packages.isEmpty()) {
                                        // Loads every label and icon up front on the main thread;
                                        // the platform may filter this list by package visibility.
                                        packmanager.getInstalledApplications(0).forEach { info ->
                                            packages.add(
                                                AppInfo(
                                                    appName = info.loadLabel(packmanager).toString(),
                                                    packageName = info.packageName,
                                                    appIcon = info.loadIcon(packmanager)
                                                )
                                            )
                                        }
                                    }
                                    // Read-only so the field only displays the choice; menuAnchor
                                    // lets the box open the menu on tap and size it to this field.
                                    TextField(
                                        value = curBoostMode,
                                        onValueChange = {},
                                        readOnly = true,
                                        trailingIcon = {
                                            ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
                                        },
                                        colors = TextFieldDefaults.colors(
                                            focusedTextColor = textColor,
                                            unfocusedTextColor = textColor,
                                            focusedContainerColor = containerColor,
                                            unfocusedContainerColor = containerColor
                                        ),
                                        modifier = Modifier.menuAnchor().fillMaxWidth()
                                            .border(1.dp, borderColor, RoundedCornerShape(4.dp))
                                    )
                                    ExposedDropdownMenu(
                                        expanded = expanded,
                                        onDismissRequest = { expanded = false }
                                    ) {
                                        // Picking the whitelist option recomposes the box above,
                                        // which then loads the installed apps if the list is still
                                        // empty.
                                        options.forEach { option ->
                                            DropdownMenuItem(
                                                text = { Text(option) },
                                                onClick = {
                                                    curBoostMode = option
                                                    expanded = false
                                                }
                                            )
                                        }
                                    }
                                }
                            }
                        }

                        // Plain rows rather than a lazy list, because the enclosing column
                        // scrolls; every loaded app gets a row.
                        if (curBoostMode.contains("白名单")) {
                            // 应用列表
                            packages.forEach {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Checked exactly when the name is in the list, so a tick adds
                                    // an absent name and an untick removes it. Names saved for
                                    // apps that are no longer installed stay selected with no row
                                    // to clear them.
                                    Checkbox(checked = selectedPackages.contains(it.packageName),
                                        onCheckedChange = { checked ->
                                            if (checked) {
                                                selectedPackages.add(it.packageName)
                                            } else {
                                                selectedPackages.remove(it.packageName)
                                            }
                                        },
                                        modifier = Modifier.padding(end = 8.dp))

                                    // The Drawable from loadIcon is passed to Coil as the request
                                    // data.
                                    AsyncImage(
                                        model = ImageRequest.Builder(baseContext)
                                            .data(it.appIcon)  // 图标数据（可以是 Drawable ID、Bitmap 或 URL）
                                            .build(),
                                        contentDescription = it.appName,
                                        modifier = Modifier.size(30.dp)
                                    )
                                    Spacer(Modifier.width(10.dp))
                                    Column(horizontalAlignment = Alignment.Start) {
                                        Text(it.appName, fontWeight = FontWeight.Bold)
                                        Text(
                                            it.packageName,
                                            color = Color.Gray,
                                            fontSize = 12.sp
                                        )
                                    }
                                }
                            }
                        }
                    }
                }


            }
            // 添加/修改账号弹窗
            if (showImportDialog) {
                // Confirm splits the text on every colon. "host:1080:u:p" fills all four fields,
                // "host:1080" clears user and password, and parts after the fourth are dropped.
                // The fields are only filled here, not saved or started.
                AlertDialog(
                    onDismissRequest = { showImportDialog = false },
                    confirmButton = {
                        Button(onClick = {
                            // 导入格式：ip:端口:账号:密码
                            val parts = showImportText.trim().split(":")
                            ip.setTextAndPlaceCursorAtEnd(parts.getOrElse(0) { "" })
                            port.setTextAndPlaceCursorAtEnd(parts.getOrElse(1) { "" })
                            user.setTextAndPlaceCursorAtEnd(parts.getOrElse(2) { "" })
                            pass.setTextAndPlaceCursorAtEnd(parts.getOrElse(3) { "" })
                            showImportDialog = false
                        }) {
                            Text("确定")
                        }
                    },
                    dismissButton = {
                        Button(onClick = { showImportDialog = false }) {
                            Text("取消")
                        }
                    },
                    title = { Text("导入线路") },
                    text = {
                        TextField(
                            value = showImportText,
                            onValueChange = { showImportText = it }
                        )
                    }
                )
            }
        }

    }

    @Composable
    fun InputRow(text: String, state: TextFieldState) {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text)
            Spacer(Modifier.weight(1f))
            BasicSecureTextField(
                state = state,
                modifier = Modifier.height(45.dp).width(160.dp).padding(1.dp)
                    .border(1.dp, Color.LightGray, RoundedCornerShape(6.dp)),
                decorator = TextFieldDecorator { innerTextField ->
                    Box(
                        modifier = Modifier.fillMaxHeight().padding(horizontal = 6.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        innerTextField()
                    }
                },
                textObfuscationMode = TextObfuscationMode.Visible
            )
        }

    }

    /**
     * Copies the inputs into config and starts the SDK, asking for VPN consent first when needed.
     * host is assigned before the port check, so an invalid port leaves config partly updated but
     * starts nothing.
     */
    @Suppress("UNCHECKED_CAST")
    fun startProxy(
        config: Socks5Config,
        ip: String,
        port: String,
        user: String,
        pass: String,
        proxyApp: List<*>,
        mode: String
    ) {
        config.host = ip
        // A port that is not a number starts nothing: the button handler refuses it with a toast,
        // and onCreate may read an empty one when autostart was ticked before any start.
        config.port = port.toIntOrNull() ?: return
        config.userName = user
        config.password = pass
        // Both callers pass lists of package-name strings, which the unchecked cast relies on; the
        // cast itself checks nothing at run time.
        config.proxyApp = proxyApp as List<String>
        config.localDomain = "domain:ipip.net,"
        config.mode = mode
        Utils.log(ip, Thread.currentThread().stackTrace[2])
        // prepare returns null when this app already holds VPN consent, and the SDK then starts at
        // once. Otherwise the returned intent opens the system consent screen, and the launcher
        // field finishes the start on RESULT_OK.
        val intent = VpnService.prepare(this@LocalActivity)
        if (intent == null) {
            V2raySDK.startSocks5Proxy(this@LocalActivity, config, callback)
        } else {
            requestVpnPermission.launch(intent)
        }
    }

    /**
     * needToast is passed through to the SDK; the start/stop button uses the default true.
     */
    fun stopProxy(needToast: Boolean = true) {
        V2raySDK.stopSocks5Proxy(this, needToast)
    }

    /**
     * apply writes to disk asynchronously, but the in-memory preferences update at once, so a
     * readData right after sees the new value.
     */
    fun saveData(key: String, value: String) {
        val sharedPref = this@LocalActivity.getSharedPreferences(
            "txl", MODE_PRIVATE
        )
        with(sharedPref.edit()) {
            putString(key, value)
            apply()
        }
    }

    /**
     * A missing key and a stored null both return an empty string, which callers treat as unset:
     * false for boostStart, null JSON for selPack, and the default mode for boostMode.
     */
    fun readData(key: String): String {
        val sharedPref = this@LocalActivity.getSharedPreferences(
            "txl", MODE_PRIVATE
        )
        return sharedPref.getString(key, "") ?: ""
    }

    /**
     * 验证代理
     */
    fun checkSock5(ip: String, port: String, user: String, pass: String): Boolean {
        // Returns true when a TCP connection to ip:port opens within one second; nothing is read
        // back from the server, so the result rests only on the connect. A non-numeric port makes
        // toInt throw NumberFormatException, which the generic catch turns into a failure toast
        // and false.
        val timeout = 1000
        return try {
            // use closes the socket after the check and on every exception, and the
            // isConnected/isClosed result is evaluated before that close.
            Socket().use { socket ->
                // 设置读取超时时间
                socket.soTimeout = timeout
                // 连接代理
                socket.connect(InetSocketAddress(ip, port.toInt()), timeout)

                // 检查是否需要认证
                if (user.isNotEmpty() || pass.isNotEmpty()) {
                    // Written only when either credential is non-empty; with both empty, the check
                    // is a bare connect.
                    val auth = socket.getOutputStream().bufferedWriter()
                    // 发送认证信息：username|password
                    auth.write("$user|$pass\n")
                    auth.flush()
                }
                // 连接成功，认为代理可用
                socket.isConnected && !socket.isClosed
            }
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is caught first because it is also an Exception; refused
            // connections and unresolvable hosts fall to the second branch.
            Utils.log(
                "连接代理超时: ${e.message}",
                Thread.currentThread().stackTrace[2]
            )
            // Both failure branches show the same toast, which is why the verify button reports
            // only success.
            toast(this,"验证失败！")
            false
        } catch (e: Exception) {
            Utils.log(
                "代理验证失败: ${e.javaClass.simpleName} - ${e.message}",
                Thread.currentThread().stackTrace[2]
            )
            toast(this,"验证失败！")
            false
        }
    }
}
