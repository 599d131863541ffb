/*
 * Runs one RFCOMM session with a bonded device on a caller-supplied UUID, answering the device's
 * AT command lines with fixed replies. manageSocket closes any earlier session and starts
 * connectSocket on a new thread. Once the socket connects, ReaderRunnable reads lines on its own
 * thread and hands each to manageCommands, whose replies go out through sendCommand and
 * executeCommand. closeStream tears down the streams, the reader thread and the socket, then
 * reports through BluetoothConnectCallback. Callbacks therefore run on whichever thread closed the
 * session: the connect thread, the reader thread or the main thread. isClosed, the stream fields
 * and bluetoothSocket are shared by these threads.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.service

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.util.UUID

internal class BluetoothBatteryServiceHelper(context: Context, private val btConnectCallback: BluetoothConnectCallback) {

    /**
     * Set from the connected socket in connectSocket and set to null by closeStream; the reader
     * wraps inputStream and executeCommand writes to outputStream.
     */
    var inputStream: InputStream? = null
    var outputStream: OutputStream? = null
    var deviceName: String? = null
    /**
     * Starts true; connectSocket clears it once a socket exists, and closeStream or a failed write
     * sets it again. executeCommand sends nothing while it is true.
     */
    var isClosed = true
    /** This session's AT+VGM timeout flag, set by the reader thread and read on the main thread. */
    @Volatile
    var volumeTimeoutPending = false
    /**
     * The reader thread; closeStream interrupts it and drops the reference, and connectSocket
     * interrupts any leftover one before starting the next.
     */
    private var thread: Thread? = null
    /**
     * Device of the current session; every callback is reported for it, and while it is unset
     * closeStream reports nothing.
     */
    private var btDeviceDetails: BluetoothDeviceDetails? = null
    /**
     * One runnable serves all sessions, each run on a fresh Thread; it reads the inputStream field
     * that is current when its thread starts.
     */
    private val readerRunnable: ReaderRunnable = ReaderRunnable(this)
    private var bufferedReader: BufferedReader? = null
    /**
     * Only the errorCode-zero path of closeStream sets this to null; error paths close the socket
     * but keep the reference until connectSocket replaces it.
     */
    var bluetoothSocket : BluetoothSocket? = null
    var bluetoothAdapter : BluetoothAdapter? =null

    /**
     * Synchronized, so a close from the reader thread and one from a caller cannot interleave. A
     * nonzero errorCode goes to onFailure; zero goes to onSessionClosed.
     */
    @Synchronized
    fun closeStream(errorCode: Int) {
        // Set first, so executeCommand calls that check it from now on send nothing while teardown
        // proceeds.
        isClosed = true
        if (outputStream != null) {
            try {
                outputStream!!.flush()
            } catch (_: Throwable) {
            }
            try {
                outputStream!!.close()
            } catch (_: Throwable) {
            }
            outputStream = null
        }
        if (inputStream != null) {
            try {
                inputStream!!.close()
            } catch (_: Throwable) {
            }
            try {
                inputStream!!.close()
            } catch (_: Throwable) {
            }
            inputStream = null
        }
        if (thread != null) {
            try {
                thread!!.interrupt()
                thread = null
            } catch (_: Throwable) {
            }
        }
        if (bluetoothSocket != null) {
            try {
                if (inputStream != null) {
                    inputStream!!.close()
                }
                bluetoothSocket!!.close()
            } catch (_: Throwable) {
            }
        }
        if (errorCode != 0) btDeviceDetails?.let { btConnectCallback.onFailure(it,errorCode) }
        else {
            try {
                if (inputStream != null) {
                    inputStream!!.close()
                }
                if (bluetoothSocket != null) bluetoothSocket!!.close()
                bluetoothSocket = null
            } catch (_: Throwable) {
            }
            btDeviceDetails?.let { btConnectCallback.onSessionClosed(it) }
        }
    }

    fun resetStream() {
        // Always closes with code zero, so a reset is reported as a normal close through
        // onSessionClosed, not as a failure.
        closeStream(0)
    }

     fun sendCommand(command: String) {
        executeCommand(command, true)
    }

    /**
     * extraOutput true adds a leading CRLF as well as the trailing one: "OK" becomes "\r\nOK\r\n",
     * six bytes, while false gives "OK\r\n".
     */
    fun executeCommand(command: String, extraOutput: Boolean) {
        try {
            // Writes happen only after connectSocket has cleared isClosed and the socket reports
            // connected; otherwise the command is dropped silently.
            if (!this.isClosed && this.bluetoothSocket != null && bluetoothSocket!!.isConnected && outputStream != null) {
                val requestCommand = if (extraOutput) {
                    "\r\n$command\r\n"
                } else {
                    "$command\r\n"
                }
                // US_ASCII encoding turns any non-ASCII character into '?', so replies must stay
                // ASCII.
                val bytes: ByteArray = requestCommand.toByteArray(Charsets.US_ASCII)
                outputStream!!.write(bytes)
                outputStream!!.flush()
                // Spaces consecutive writes by at least 10 ms on the calling thread, which is
                // usually the reader thread sending two or three replies in a row.
                Thread.sleep(10L)
            }
        } catch (t: Throwable) {
            // Any write failure closes everything through closeStream(0), which reports through
            // onSessionClosed rather than as a failure.
            isClosed = true
            resetStream()
        }
    }

    @Synchronized
    fun manageSocket(device: BluetoothDeviceDetails, uuid: UUID) {
        // Closing while btDeviceDetails still holds the earlier device means a previous session,
        // if any, is reported for that device before the new one is set.
        closeStream(0)
        btDeviceDetails = device
        // connect() blocks, so the whole connect sequence runs on its own thread and manageSocket
        // returns at once; every outcome arrives later through the callback.
        Thread { connectSocket(device, uuid) }.start()
    }

     private fun connectSocket(device: BluetoothDeviceDetails, uuid: UUID) {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter == null) {
            // Error codes from this method: 6 for no default adapter, 7 for an adapter that is not
            // enabled or in a rejected state, 8 for an unbonded device, 9 for a socket not created
            // or not connected.
            closeStream(6)
            return
        }
        try {
            if (bluetoothSocket != null) {
                bluetoothSocket!!.close()
            }
            bluetoothSocket = null
        } catch (t: Throwable) {
        }
        // This local socket shadows the field; the field is assigned from it only after creation
        // succeeds.
        var bluetoothSocket: BluetoothSocket? = null
        try {
            if (bluetoothAdapter != null) {
                bluetoothAdapter!!.cancelDiscovery()
            }
            bluetoothSocket = device.device!!.createRfcommSocketToServiceRecord(uuid)
        }catch (ex: Exception) {
                // If creating the secure RFCOMM socket throws an Exception, an insecure one for
                // the same UUID is tried; other Throwables end the attempt with code 9.
                bluetoothSocket = device.device.createInsecureRfcommSocketToServiceRecord(uuid)
        } catch (t: Throwable) {
            closeStream(9)
            return
        }
        this.bluetoothSocket = bluetoothSocket
        // Cleared before the adapter and bond checks; each failing check calls closeStream, which
        // sets it back.
        isClosed = false
        val bluetoothAdapterState: Int? = bluetoothAdapter?.state
        if (bluetoothAdapter?.isEnabled != true || bluetoothAdapterState == 1) {
            closeStream(7)
        } else if (bluetoothAdapterState == 3) {
            closeStream(7)
        } else {
            deviceName = device.name
            // Only a bonded device is connected; an unbonded one ends with code 8 before any
            // connect attempt.
            if (device.device.bondState != BluetoothDevice.BOND_BONDED) {
                closeStream(8)
            } else {
                // Discovery is cancelled again right before connect, since an ongoing scan slows
                // the RFCOMM connect.
                if (bluetoothAdapter != null) bluetoothAdapter!!.cancelDiscovery()
                if (bluetoothSocket != null) {
                    try {
                        bluetoothSocket.connect()
                        // Progress runs 20 after connect, 25 when the reader starts, then 50, 60
                        // and 70 from replies in manageCommands; -1 follows an ERROR line.
                        btConnectCallback.sendProgress(device, 20)
                    } catch (e: IOException) {
                        // The device is out of range or refused the link: the session fails.
                        closeStream(9)
                        return
                    } catch (t: Throwable) {
                        try {
                            bluetoothSocket.close()
                            closeStream(9)
                            return
                        } catch (e: IOException) {
                            throw RuntimeException(e)
                        }
                    }
                    try {
                        inputStream = bluetoothSocket.inputStream
                        outputStream = bluetoothSocket.outputStream
                        // Stops a reader left from an earlier session before a new thread runs the
                        // same runnable.
                        if (thread != null)
                            thread!!.interrupt()
                        btConnectCallback.sendProgress(device, 25)
                        thread = Thread(readerRunnable)
                        thread!!.start()
                    } catch (e: IOException) {
                        throw RuntimeException(e)
                    }
                }
            }
        }
    }

    /**
     * Each line is matched by substring and the first match wins, so order matters: CIND=? is
     * tested before CIND? and BTRH=? before BTRH?. Every reply goes through sendCommand, so it is
     * framed by CRLFs and dropped if the session is already closed.
     */
    fun manageCommands(received: String) {
        Log.d("ststsr", received)
        if (received.isNotEmpty()) {
            Log.d("THINBTCLIENT", "< $received")
            if (received.contains("BRSF")) {
                sendCommand("+BRSF:0")
                sendCommand("OK")
                btDeviceDetails?.let { btConnectCallback.sendProgress(it, 50  ) }
            } else if (received.contains("ERROR")) {
                sendCommand("AT+RESET")
                sendCommand("OK")
                closeStream(0)
                btDeviceDetails?.let { btConnectCallback.sendProgress(it, -1  ) }
            } else if (received.contains("CIND=?")) {
                // Indicator list for the CIND=? test; the CIND? branch answers with seven zeros,
                // one per indicator listed here.
                sendCommand("+CIND:(\"service\",(0-1)),(\"callheld\",(0-2)),(\"call\",(0-1)),(\"callsetup\",(0-3)),(\"battchg\",(0-5)),(\"signal\",(0-5)),(\"roam\",(0-1))")
                sendCommand(
                    "OK",
                )
            } else if (received.contains("CIND?")) {
                sendCommand("+CIND:0,0,0,0,0,0,0")
                sendCommand("OK")
            } else if (received.contains("CMER")) {
                sendCommand("OK")
            } else if (received.contains("CHLD=?")) {
                sendCommand("+CHLD:0")
                sendCommand("OK")
            } else if (received.contains("AT+APLSIRI?")) {
                sendCommand("+APLSIRI:0")
                sendCommand("OK")
            } else if (received.contains("BTRH=?")) {
                sendCommand("OK")
            } else if (received.contains("BTRH?")) {
                btDeviceDetails?.let { btConnectCallback.sendProgress(it, 60  ) }

                sendCommand("OK")
               btDeviceDetails?.let { btConnectCallback.sendProgress(it, 70  ) }

            } else if (received.contains("CLCC")) {
                sendCommand("OK")
            } else if (received.contains("CLIP")) {
                btDeviceDetails?.let { btConnectCallback.sendProgress(it, 60  ) }

                sendCommand("OK")
                btDeviceDetails?.let { btConnectCallback.sendProgress(it, 70  ) }

            } else if (received.contains("BIA")) { // (Indicator activation)-- custom resp
                sendCommand("+BIA:0,0,0,0,0")
                sendCommand("OK")
                sendCommand("OK")
            } else if (received.contains("XAPL")) {
                sendCommand("+XAPL=iPhone,7")
                sendCommand("OK")
            } else if (received.contains("BRSF")) {

                sendCommand("OK")
            }
        }
    }

    private inner class ReaderRunnable(private val serviceHelper: BluetoothBatteryServiceHelper) : Runnable {

        /**
         * Runs on the thread started by connectSocket and loops until the stream ends, a read
         * throws, or the thread is found interrupted between lines.
         */
        override fun run() {
            try {
                bufferedReader = BufferedReader(InputStreamReader(inputStream))
                while (true) {
                    val receivedCommand = bufferedReader?.readLine()
                    if (receivedCommand != null) {
                        // Any received line cancels a pending volume timeout, so the session
                        // closes only when nothing arrives for 3500 ms after an AT+VGM= line.
                        volumeTimeoutPending = false
                        if (receivedCommand.contains("AT+VGM=")) {
                            volumeTimeoutPending = true
                            // The check runs on the main looper, so the closeStream it triggers
                            // and its callbacks run on the main thread. A bare AT+VGM= line
                            // matches no branch in manageCommands and gets no reply.
                            Handler(Looper.getMainLooper()).postDelayed({
                                if (volumeTimeoutPending) {
                                    serviceHelper.closeStream(0)
                                }
                            }, 3500)
                        }
                        serviceHelper.manageCommands(receivedCommand)
                    } else {
                        // readLine returns null once the device has closed its end: the session
                        // ends and is closed below.
                        break
                    }
                    // Thread.interrupted clears the flag as it reads it, and the flag is only seen
                    // after a line has been handled.
                    if (Thread.interrupted()) break
                }
            } catch (e: Exception) {
                // Closing the streams in closeStream makes a blocked readLine throw, which lands
                // here.
                serviceHelper.closeStream(0)
            } catch (e: Throwable) {
                // For throwables that are not Exceptions, the return skips the final closeStream
                // call below.
                serviceHelper.isClosed = true
                serviceHelper.resetStream()
                return
            }
            serviceHelper.closeStream(0)
        }
    }

}
