/*
 * Connects the app to a paired Bluetooth device over RFCOMM, reads text lines from it and shows
 * the parsed values in a Compose screen. Startup asks for permissions, asks the user to turn
 * Bluetooth on, reads the bonded devices and tries the address saved in preferences. A successful
 * connect stores the socket and streams, starts a background reader that splits input at CRLF, and
 * switches the UI from the device list to the data screen. Parsed ID/SN and status packets land in
 * Compose state that the screen reads. Closing from the UI, a read error on the live stream, or
 * destruction resets the connection and the saved ID and SN.
 */
package com.example.letsabt

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns the whole Bluetooth session and its UI, so connection fields are shared between IO
 * coroutines and the main thread.
 */
class MainActivity : ComponentActivity() {

    /**
     * Resolved lazily on first use; null when the system has no Bluetooth service.
     */
    private val bluetoothManager: BluetoothManager? by lazy {
        getSystemService(BluetoothManager::class.java)
    }
    /**
     * Null when the manager is null or it reports no adapter; every caller uses safe calls or
     * checks it.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        bluetoothManager?.adapter
    }

    /**
     * Set before connect so that a failed connect can close it; replaced on each new connect.
     */
    private var bluetoothSocket: BluetoothSocket? = null
    /**
     * The stream of the current connection; listenForData compares its own stream against this to
     * tell whether it is stale.
     */
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null
    /**
     * Written from IO coroutines and from the main thread; the read loop checks it between reads.
     */
    private var isConnected = false

    /**
     * Not written by any method here.
     */
    internal val receivedData = mutableStateOf("")
    /**
     * Null means no packet has arrived since the last UI disconnect, and the data screen then
     * shows "No data".
     */
    private val parsedData = mutableStateOf<ParsedData?>(null)
    private val connectedDeviceName = mutableStateOf("")

    /**
     * Kept from the last ID/SN packet so that later status packets reuse it; cleared on every
     * disconnect path.
     */
    private val savedID = mutableStateOf("")
    private val savedSN = mutableStateOf("")

    /**
     * Starts true; connect success hides the list, UI close or a lost link shows it again.
     */
    private var showDeviceList by mutableStateOf(true)
    /**
     * Compose state, so assigning a new list redraws DeviceListScreen.
     */
    private var pairedDevices: List<BluetoothDevice> by mutableStateOf(emptyList())

    // Set when onCreate runs the Bluetooth steps with permission, so a grant runs them only once.
    private var startedWithPermission = false

    /**
     * Holds only the "last_device" address, written after a successful connect and read at
     * startup.
     */
    private val prefs: SharedPreferences by lazy {
        getSharedPreferences("letsabt_prefs", MODE_PRIVATE)
    }

    // Permission launcher
    private val requestBtPermission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            val allGranted = grants.all { it.value }
            // launch() returns before the user answers, so the calls in onCreate may run without
            // permission. On a grant they run again here, unless onCreate already had permission.
            if (allGranted && startedWithPermission) return@registerForActivityResult
            // Reached when onCreate ran without permission and the user granted it, so the
            // Bluetooth steps run now in the same order as in onCreate.
            if (allGranted) {
                Log.d("BT_LOG", "Permissions granted")
                ensureBluetoothEnabled()
                refreshDeviceList()
                tryReconnectLastDevice()
            } else {
                // Denial leaves pairedDevices empty and no connect attempt is made.
                Log.w("BT_LOG", "Permissions not granted: $grants")
                Toast.makeText(this, "Bluetooth permission required", Toast.LENGTH_LONG).show()
            }
        }

    /**
     * The steps run before setContent so that the first composition already sees the device list,
     * and a reconnect can start at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("BT_LOG", "onCreate")
        // Read before the request, because the callback needs to know whether onCreate's own calls
        // were allowed.
        startedWithPermission = hasBtPermission()
        requestBluetoothPermission()
        ensureBluetoothEnabled()
        refreshDeviceList()
        tryReconnectLastDevice()

        // The UI reads Compose state fields directly, so no state is passed in.
        setContent { BluetoothApp() }
    }

    /**
     * Closing here ends the read loop through the IOException its blocked read raises.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d("BT_LOG", "onDestroy - disconnecting")
        disconnectBluetooth()
    }

    // ---------------- Permissions & Bluetooth enable ----------------

    private fun requestBluetoothPermission() {
        // From Android 12 the app asks for BLUETOOTH_CONNECT and BLUETOOTH_SCAN; below that it
        // asks for the two location permissions.
        Log.d("BT_LOG", "requestBluetoothPermission - SDK ${Build.VERSION.SDK_INT}")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestBtPermission.launch(
                arrayOf(
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN
                )
            )
        } else {
            requestBtPermission.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        }
    }

    /**
     * Returns early on a device with no adapter or when the Bluetooth permission is missing,
     * otherwise starts the system enable dialog.
     */
    private fun ensureBluetoothEnabled() {
        val adapter = bluetoothAdapter
        if (adapter == null) {
            Log.e("BT_LOG", "Bluetooth not supported")
            Toast.makeText(this, "Bluetooth not supported on this device", Toast.LENGTH_LONG).show()
            return
        }

        // On Android 12 and later the enable request needs BLUETOOTH_CONNECT. Without it the
        // grant callback runs this again.
        if (!hasBtPermission()) {
            Log.w("BT_LOG", "No BT permission to request enabling Bluetooth")
            return
        }
        if (!adapter.isEnabled) {
            Log.d("BT_LOG", "Requesting user to enable Bluetooth")
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // Started without a result callback, so the app does not learn whether the user turned
            // Bluetooth on.
            startActivity(enableBtIntent)
        } else {
            Log.d("BT_LOG", "Bluetooth already enabled")
        }
    }

    /**
     * Below Android 12 this returns true without looking at the location grants, so callers there
     * proceed in every case.
     */
    private fun hasBtPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.BLUETOOTH_SCAN
                    ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    // ---------------- Device list ----------------

    private fun refreshDeviceList() {
        // Replaces the whole list each time, and an empty list covers a missing adapter, a missing
        // permission and a SecurityException.
        Log.d("BT_LOG", "Refreshing paired device list")
        pairedDevices = if (hasBtPermission()) {
            try {
                bluetoothAdapter?.bondedDevices?.toList() ?: emptyList()
            } catch (se: SecurityException) {
                Log.e("BT_LOG", "SecurityException while reading bonded devices", se)
                emptyList()
            }
        } else {
            Log.w("BT_LOG", "No BT permission to read bonded devices")
            emptyList()
        }
        // The count is logged after the assignment, so it is the new list's size.
        Log.d("BT_LOG", "Paired count: ${pairedDevices.size}")
    }

    // ---------------- Connect / Disconnect / Send / Listen ----------------

    private fun connectToDevice(device: BluetoothDevice, onConnected: () -> Unit, onError: () -> Unit) {
        // Without permission this only asks again and drops the request, so the caller's callbacks
        // never run.
        if (!hasBtPermission()) {
            requestBluetoothPermission()
            return
        }
        // The blocking socket calls run on the IO dispatcher; the scope is not tied to the
        // activity lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d("BT_LOG", "Attempting to connect to ${device.name ?: device.address}")

                // using standard SPP UUID
                val socket = device.createRfcommSocketToServiceRecord(
                    UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
                )

                // close existing socket if any
                try { bluetoothSocket?.close() } catch (_: Exception) {}

                // Stored before connect() so that the catch below closes this socket if connecting
                // fails.
                bluetoothSocket = socket
                // cancel discovery before connecting
                if (hasBtPermission()) {
                    try { bluetoothAdapter?.cancelDiscovery() } catch (_: Exception) {}
                }
                // Blocks until the link is up or throws, which the catch turns into onError.
                socket.connect()

                // Streams are published before isConnected is set, so the read loop and sendData
                // see them once the flag is true.
                inputStream = socket.inputStream
                outputStream = socket.outputStream
                isConnected = true

                // save last device address
                prefs.edit().putString("last_device", device.address).apply()

                // Compose state and the caller's callbacks are touched on the main thread.
                withContext(Dispatchers.Main) {
                    val name = device.name ?: device.address
                    connectedDeviceName.value = name
                    Log.d("BT_LOG", "Connected to $name")
                    onConnected()
                }

                // listenForData starts its own coroutine and returns at once. It reads this
                // socket's stream, not a later connect's.
                listenForData(socket.inputStream)

            } catch (e: Exception) {
                // Any exception, including SecurityException or a failed connect, ends here, and
                // the state is marked as not connected.
                Log.e("BT_LOG", "Connect failed", e)
                isConnected = false
                try { bluetoothSocket?.close() } catch (_: Exception) {}
                withContext(Dispatchers.Main) { onError() }
            }
        }
    }

    /**
     * Closes streams then the socket, and the finally block clears the flag and the saved name, ID
     * and SN even when a close throws.
     */
    private fun disconnectBluetooth() {
        Log.d("BT_LOG", "disconnectBluetooth called")
        try {
            inputStream?.close()
            outputStream?.close()
            bluetoothSocket?.close()
        } catch (e: IOException) {
            Log.w("BT_LOG", "IOException while closing streams/socket", e)
        } finally {
            isConnected = false
            connectedDeviceName.value = ""
            savedID.value = ""
            savedSN.value = ""
        }
    }

    /**
     * Writes the string's UTF-8 bytes; with no connection outputStream is null and nothing is
     * written.
     */
    private fun sendData(message: String) {
        try {
            outputStream?.write(message.toByteArray())
            Log.d("BT_LOG", "Sent data -> $message")
        } catch (e: IOException) {
            Log.e("BT_LOG", "Failed to send data", e)
        }
    }

    /**
     * Depends on refreshDeviceList having run first, because it only searches the list in
     * pairedDevices.
     */
    private fun tryReconnectLastDevice() {
        val lastAddr = prefs.getString("last_device", null)
        if (!lastAddr.isNullOrEmpty()) {
            Log.d("BT_LOG", "Trying reconnect to last device: $lastAddr")
            // find device object in the bonded devices that refreshDeviceList read with permission
            val dev = pairedDevices.firstOrNull { it.address == lastAddr }
            // A device that is saved but no longer bonded is skipped.
            if (dev != null) {
                // A successful reconnect goes straight to the data screen.
                connectToDevice(dev, { showDeviceList = false }, { Log.d("BT_LOG", "Reconnect failed") })
            } else {
                Log.d("BT_LOG", "Last device not currently bonded/found")
            }
        } else {
            Log.d("BT_LOG", "No last_device in prefs")
        }
    }

    /**
     * Each call starts its own coroutine with its own buffer and line builder, so a reader from an
     * older connection keeps separate state.
     */
    private fun listenForData(stream: InputStream?) {
        CoroutineScope(Dispatchers.IO).launch {
            // At most 1024 bytes are taken per read; a longer line is assembled across reads in
            // sb.
            val buffer = ByteArray(1024)
            val sb = StringBuilder()

            try {
                // read() blocks, so the flag is only checked after data arrives; a closed socket
                // ends the loop through an IOException instead.
                while (isConnected) {
                    val bytes = stream?.read(buffer) ?: -1
                    if (bytes > 0) {
                        val chunk = String(buffer, 0, bytes)
                        Log.d("BT_LOG", "Received raw -> $chunk")
                        sb.append(chunk)

                        // Every complete line is handled per read, and the terminator's two
                        // characters are removed with it. A partial line stays in sb until the
                        // next chunk arrives.
                        while (sb.contains("\r\n")) {
                            // For sb "AB\r\nCD" index is 2, fullString is "AB", deleting up to
                            // index 4 leaves "CD" for the next read.
                            val index = sb.indexOf("\r\n")
                            val fullString = sb.substring(0, index).trim()
                            sb.delete(0, index + 2)

                            // Parsing writes Compose state, so each line is handed over on the
                            // main thread, one at a time in arrival order.
                            withContext(Dispatchers.Main) {
                                publishIncomingData(fullString)
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                Log.e("BT_LOG", "IOException in listenForData - stopping loop", e)
                // While this stream is the connected one, a read error means the link is lost.
                withContext(Dispatchers.Main) {
                    // A reader left from an earlier socket fails when that socket closes; the
                    // identity check keeps it from tearing down the newer connection.
                    if (stream === inputStream && isConnected) {
                        disconnectBluetooth()
                        showDeviceList = true
                    }
                }
            } catch (e: Exception) {
                // Other exceptions end the loop but leave the connection state unchanged.
                Log.e("BT_LOG", "Exception in listenForData", e)
            }
            Log.d("BT_LOG", "listenForData loop ended")
        }
    }

    /**
     * Lines without the "!#" prefix, and prefixed lines that match neither form, change no state.
     */
    internal fun handleIncomingData(data: String) {
        Log.d("BT_LOG", "handleIncomingData -> $data")
        if (data.startsWith("!#")) {
            val clean = data.removePrefix("!#")
            // Accepted form is three digits, the letter A, then one or more digits or capital
            // letters. For example "!#123A4567890" gives ID "123", raw SN "4567890" and stored SN
            // "45678", because an SN longer than three characters loses its last two.
            if (clean.matches(Regex("\\d{3}A[0-9A-Z]+"))) {
                // The ID is three digits, so the first "A" is always the separator between ID and
                // SN.
                val id = clean.substringBefore("A")
                val rawSN = clean.substringAfter("A")
                val sn = if (rawSN.length > 3) rawSN.dropLast(2) else rawSN
                savedID.value = id
                savedSN.value = sn
                parsedData.value = ParsedData(id = id, sn = sn)
                Log.d("BT_LOG", "Parsed ID/SN: ID=$id SN=$sn")
                return
            }

            // status packet path (contains '^')
            if (clean.contains("^")) {
                // A line reaching here failed the ID/SN pattern, since "^" is not among its
                // allowed characters.
                val parts = clean.split("^")
                // Fields past index 10 are ignored; fewer than 11 keeps the previous parsedData.
                if (parts.size >= 11) {
                    // An ID from an earlier ID/SN packet wins over the status packet's own first
                    // three characters.
                    val newID = if (savedID.value.isNotEmpty()) {
                        savedID.value
                    } else {
                        parts[0].take(3)
                    }

                    // For parts[0] "123A0012.5" drop(4) gives "0012.5", no "A" remains, and
                    // stripping leading zeros gives "12.5".
                    val rawVbat = parts[0].drop(4).replace("A", "")
                    val vbat = rawVbat.replaceFirst(Regex("^0+"), "")

                    // Units are appended as text; lamp, onDuration, adc, batt and duty are kept
                    // raw.
                    parsedData.value = ParsedData(
                        id = newID,
                        sn = savedSN.value,
                        vbat = "$vbat V",
                        pv = "${parts[1]} V",
                        boxTemp = "${parts[2]} °C",
                        modulTemp = "${parts[3]} °C",
                        lamp = parts[4],
                        onDuration = parts[5],
                        dim = "${parts[6]} HOURS",
                        adc = parts[7],
                        vcc = "${parts[8]} V",
                        batt = parts[9],
                        duty = parts[10]
                    )
                    Log.d("BT_LOG", "Parsed status data for id=$newID")
                } else {
                    Log.w("BT_LOG", "Received ^-data but not enough parts: ${parts.size}")
                }
            }
        } else {
            Log.d("BT_LOG", "Data doesn't start with !# - ignoring or forward: $data")
        }
    }

    // ---------------- UI ----------------

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun BluetoothApp() {
        // Kept across recompositions so the data screen keeps its scroll position while new
        // packets arrive.
        val scrollState = rememberScrollState()
        val context = LocalContext.current

        // The activity field decides the screen, so any method that sets it switches the view on
        // the next recomposition.
        if (showDeviceList) {
            // The list shown is the snapshot from the last refresh, not a live scan.
            DeviceListScreen(
                devices = pairedDevices,
                onDeviceSelected = { device ->
                    Log.d("BT_LOG", "User selected device ${device.name ?: device.address}")
                    connectToDevice(
                        device,
                        onConnected = { showDeviceList = false },
                        onError = {
                            Toast.makeText(context, "Failed to connect", Toast.LENGTH_SHORT).show()
                        }
                    )
                },
                onRefresh = { refreshDeviceList() }
            )
        } else {
            // The close button below closes only the socket, then clears the name, ID, SN and
            // parsed data and shows the device list.
            Scaffold(
                topBar = {
                    TopAppBar(
                        title = {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Center,
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Bluetooth,
                                    contentDescription = "Connected",
                                    tint = Color.White
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                                Text(
                                    text = connectedDeviceName.value,
                                    fontSize = 14.sp,
                                    color = Color.White
                                )
                            }
                        },
                        navigationIcon = {
                            IconButton(onClick = {
                                try { bluetoothSocket?.close() } catch (_: Exception) {}
                                isConnected = false
                                connectedDeviceName.value = ""
                                // The next device's packets must not show this one's ID or SN.
                                savedID.value = ""
                                savedSN.value = ""
                                parsedData.value = null
                                Log.d("BT_LOG", "User disconnected via UI")
                                showDeviceList = true
                            }) {
                                Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
                            }
                        }
                    )
                },
                content = { padding ->
                    Column(
                        modifier = Modifier
                            .padding(padding)
                            .verticalScroll(scrollState)
                            .fillMaxSize()
                            .padding(16.dp)
                    ) {
                        // The buttons send through the shared outputStream, so they only write
                        // while a connection is open.
                        CommandSection()
                        Spacer(modifier = Modifier.height(16.dp))
                        Text("Parsed Data:", fontWeight = FontWeight.Bold)
                        Spacer(modifier = Modifier.height(8.dp))
                        // Shows the latest packet; each new packet replaces the whole object.
                        parsedData.value?.let { ParsedDataView(it) } ?: Text("No data")
                    }
                }
            )
        }
    }

    /**
     * Stateless: the device list and both actions come from the caller.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun DeviceListScreen(
        devices: List<BluetoothDevice>,
        onDeviceSelected: (BluetoothDevice) -> Unit,
        onRefresh: () -> Unit
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Paired Devices") },
                    actions = {
                        IconButton(onClick = onRefresh) {
                            Icon(Icons.Default.Refresh, contentDescription = "Reload Devices")
                        }
                    }
                )
            },
            content = { padding ->
                LazyColumn(
                    modifier = Modifier
                        .padding(padding)
                        .fillMaxSize()
                        .padding(16.dp)
                ) {
                    // Devices without a readable name are listed by their address.
                    items(devices) { device ->
                        Text(
                            text = device.name ?: device.address,
                            fontSize = 16.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onDeviceSelected(device) }
                                .padding(12.dp)
                        )
                    }
                }
            }
        )
    }

    /**
     * Lays out five buttons in rows of two, two and one; each sends a fixed command string that
     * ends in CRLF.
     */
    @Composable
    fun CommandSection() {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                CommandButton("STATUS", "?=998A097\r\n")
                CommandButton("HIGH", "?=998D39D\r\n")
            }

            Spacer(modifier = Modifier.height(8.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                CommandButton("MEDIUM", "?=998D29C\r\n")
                CommandButton("LOW", "?=998D19B\r\n")
            }

            Spacer(modifier = Modifier.height(8.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                CommandButton("OFF", "?=998D09A\r\n")
            }
        }
    }

    /**
     * The command is sent as-is when the button is pressed; nothing is read back here, and any
     * reply arrives through listenForData.
     */
    @Composable
    fun CommandButton(label: String, command: String) {
        Button(
            onClick = { sendData(command) },
            modifier = Modifier
                .width(140.dp)
                .height(50.dp)
        ) {
            Text(label, fontSize = 14.sp, textAlign = TextAlign.Center)
        }
    }

    /**
     * Shows nine of the thirteen fields; dim, adc, vcc and duty are parsed but not displayed.
     */
    @Composable
    fun ParsedDataView(data: ParsedData) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start
        ) {
            DataRow("ID", data.id)
            DataRow("SN", data.sn)
            DataRow("VBAT", data.vbat)
            DataRow("PV", data.pv)
            DataRow("BOX TEMP", data.boxTemp)
            DataRow("MODULE TEMP", data.modulTemp)
            DataRow("LAMP", data.lamp)
            DataRow("BATT", data.batt)
            DataRow("ON DURATION", data.onDuration)
        }
    }

    /**
     * Fixed widths for label and colon line the values up in one column, and the value takes the
     * remaining width.
     */
    @Composable
    fun DataRow(label: String, value: String) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                modifier = Modifier.width(120.dp),
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
                color = Color.DarkGray
            )
            Text(
                text = ":",
                modifier = Modifier.width(10.dp)
            )
            Text(
                text = value,
                modifier = Modifier.weight(1f),
                fontSize = 14.sp
            )
        }
    }

    /**
     * Every field defaults to an empty string, so an ID/SN packet fills only id and sn and the
     * other rows show blank.
     */
    data class ParsedData(
        val id: String = "",
        val sn: String = "",
        val vbat: String = "",
        val pv: String = "",
        val boxTemp: String = "",
        val modulTemp: String = "",
        val lamp: String = "",
        val onDuration: String = "",
        val dim: String = "",
        val adc: String = "",
        val vcc: String = "",
        val batt: String = "",
        val duty: String = ""
    )
}
