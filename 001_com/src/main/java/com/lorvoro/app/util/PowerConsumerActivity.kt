/*
 * Measures battery drain while keeping the device busy with repeated page downloads. The
 * activity's button toggles a nested started service. On start, the activity records the start
 * time and battery percentage in companion fields, which the service reads for its log file name
 * and per-check drain. The service holds a partial wake lock and a high-performance Wi-Fi lock. It
 * runs checks on a shared background handler, and each check reposts itself one second later until
 * the service is destroyed. On lost connectivity, the service asks the live activity to toggle
 * off, or stops itself if no activity remains.
 */
package com.lorvoro.app.util

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bn.nook.util.SystemUtils
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import com.lorvoro.app.lib.R.id as IdRes2
import com.lorvoro.app.lib.R.layout as LayoutRes2
import com.lorvoro.app.lib.R.string as StringRes2

class PowerConsumerActivity : AppCompatActivity() {
    companion object {
        /**
         * Kept in the companion so it outlives any single activity instance in the process; the
         * button flips it in each branch of toggleService.
         */
        private var isRunning = false
        var startTime: Long = 0
            private set
        /**
         * Battery percentage at start; drain is this minus the current value, e.g. 90 - 88 = 2,
         * and it goes negative if the device charges.
         */
        var startBatteryLevel = 0
            private set
        /**
         * Lets the service reach the activity without keeping it alive; set in onCreate.
         */
        var activityRef: WeakReference<PowerConsumerActivity>? = null
            private set
    }

    class ConsumerService: Service() {
        companion object {
            /**
             * Started once when the companion is first used and shared by every service instance,
             * so downloads run off the main thread.
             */
            private val handlerThread = HandlerThread("network-thread").apply { start() }
            private val handler = Handler(handlerThread.looper)

            /**
             * Goes through the same button path, so it stops the service and prints the summary;
             * it does nothing if the activity is gone.
             */
            private fun toggleActivity() {
                activityRef?.get()?.let {
                    it.toggleService()
                }
            }

            // Downloads a page, logs the battery drop since start, then schedules the next run.
            private fun runNetworkCheck(service: ConsumerService) {
                val url = URL("http://google.com")

                // Returning here skips the finally block, so no further check is scheduled and the
                // loop ends.
                if (!SystemUtils.isConnected()) {
                    service.forceStopService("noActiveInternetConnection!")
                    return
                }

                // The connection is made when inputStream is first read inside the try, so connect
                // failures reach the catch blocks.
                val urlConnection = url.openConnection() as HttpURLConnection
                try {
                    val inputStream = BufferedInputStream(urlConnection.inputStream)
                    val buffer = ByteArrayOutputStream()
                    val data = ByteArray(1024)
                    var n = -1
                    // read returns -1 only at end of stream; zero-length reads are skipped.
                    do {
                        n = inputStream.read(data)
                        if (n > 0) {
                            buffer.write(data, 0, n)
                        }
                    } while (n != -1)

                    Log.d("PowerConsumer", "page read complete! size = ${buffer.toByteArray().size}")
                    inputStream.close()
                    buffer.close()

                    Log.d("PowerConsumer", "write to log file: ${service.logFile?.absolutePath}")
                    val time = System.currentTimeMillis()
                    val diffTime = time - startTime
                    val bcm = service.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
                    val consumedPower = startBatteryLevel - bcm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                    val logText = "> $diffTime: battery consumed $consumedPower%"
                    // A null logFile skips the write; appendText creates the file on first use.
                    service.logFile?.appendText(logText + "\n")
                    Log.d("PowerConsumer", "log appended = $logText")
                } catch (_: InterruptedException) {
                    Log.w("PowerConsumer", "NetworkThread Interrupted")
                } catch (e: UnknownHostException) {
                    Log.w("PowerConsumer", "UnknownHostException: $e")
                } catch (e: IOException) {
                    Log.w("PowerConsumer", "IOException: $e")
                } finally {
                    // Runs after success and after each caught failure, so network errors do not
                    // end the loop.
                    urlConnection.disconnect()
                    service.scheduleCheck()
                }
            }
        }

        /**
         * Both locks are assigned in onStartCommand.
         */
        private lateinit var mWakeLock: PowerManager.WakeLock
        private lateinit var mWifiLock: WifiManager.WifiLock
        private var logFile: File? = null
        /**
         * Read and written only under the service's monitor, together with posting and removing
         * checkRunnable.
         */
        private var destroyed = false
        /**
         * A single instance, so removeCallbacks can cancel the exact runnable that was posted.
         */
        private val checkRunnable = Runnable { runNetworkCheck(this) }

        private fun scheduleCheck() {
            // With the same lock held in onDestroy, a check either sees destroyed and stops, or
            // its post happens before onDestroy removes it.
            synchronized(this) {
                if (!destroyed)
                    handler.postDelayed(checkRunnable, 1000)
            }
        }

        /**
         * Called from the handler thread; toggling touches views, so it hops to the UI thread.
         */
        private fun forceStopService(stopReason: String) {
            Log.w("PowerConsumer", "forceStopService: $stopReason")
            activityRef?.get()?.let {
                it.runOnUiThread {
                    toggleActivity()
                }
            } ?: run {
                stopSelf()
            }

        }

        override fun onBind(intent: Intent?): IBinder? {
            Log.w("PowerConsumer", "onBind...but there are nothing...")
            return null
        }

        /**
         * After cancelling checks and releasing the locks, this disables the service component;
         * onCreate of the activity enables it again.
         */
        override fun onDestroy() {
            Log.d("PowerConsumer", "onDestroy...")
            synchronized(this) {
                destroyed = true
                handler.removeCallbacks(checkRunnable)
            }
            if (mWakeLock.isHeld)
                mWakeLock.release()
            if (mWifiLock.isHeld)
                mWifiLock.release()

            Log.d("PowerConsumer", "onDestroy!")
            this.packageManager.setComponentEnabledSetting(
                ComponentName(this, ConsumerService::class.java),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)

            super.onDestroy()
        }

        /**
         * Cancels the pending check and releases both locks without setting destroyed.
         */
        override fun onLowMemory() {
            Log.w("PowerConsumer", "onLowMemory")
            handler.removeCallbacks(checkRunnable)
            if (mWakeLock.isHeld)
                mWakeLock.release()
            if (mWifiLock.isHeld)
                mWifiLock.release()
            super.onLowMemory()
        }

        override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
            Log.d("PowerConsumer", "onStartCommand:$intent/$flags/$startId")

            // Uses the startTime the activity set, matching the path the activity prints when it
            // stops.
            logFile = File(getExternalFilesDir(null), "PConsumer_$startTime.txt")
            Log.d("PowerConsumer", "create log file : ${logFile?.absolutePath}")
            val power = getSystemService(Context.POWER_SERVICE) as PowerManager
            val wifi = getSystemService(Context.WIFI_SERVICE) as WifiManager
            // The partial wake lock keeps the CPU on and the Wi-Fi lock keeps the radio at full
            // performance; both are acquired without a timeout.
            mWakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PowerConsumer:WL")
            mWifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "PowerConsumer:WifiLock")
            mWakeLock.acquire()
            mWifiLock.acquire()

            // The first check runs at once; later ones come from scheduleCheck at 1000 ms
            // intervals.
            handler.post(checkRunnable)
            return super.onStartCommand(intent, flags, startId)
        }
    }

    private lateinit var mButton: Button
    private lateinit var mTextview: TextView

    private fun getBatteryLevel(): Int {
        val bcm = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        return bcm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }

    private fun toggleService() {
        // Also replaces the activity's own intent with this service intent.
        val consumeIntent = Intent(this, ConsumerService::class.java).also {
            intent = it
        }
        if (!isRunning) {
            mButton.text = getString(StringRes2.stop)
            // startService only queues onStartCommand on the main thread, so startTime and
            // startBatteryLevel are set before the service reads them.
            startService(consumeIntent)
            val time = System.currentTimeMillis()
            startTime = time
            startBatteryLevel = getBatteryLevel()
            mTextview.append("\nService start at $startTime\n")
            isRunning = true
        } else {
            mButton.text = getString(StringRes2.start)
            stopService(consumeIntent)
            val diffTime = System.currentTimeMillis() - startTime
            val consumedPower = startBatteryLevel - getBatteryLevel()
            // Example: diffTime 125300 gives minutes 2, seconds 125 - 120 = 5, and mills 125300 -
            // 120000 - 5000 = 300.
            val minutes = TimeUnit.MILLISECONDS.toMinutes(diffTime)
            val seconds = TimeUnit.MILLISECONDS.toSeconds(diffTime) - TimeUnit.MINUTES.toSeconds(minutes)
            val mills = diffTime - TimeUnit.MINUTES.toMillis(minutes) - TimeUnit.SECONDS.toMillis(seconds)
            mTextview.append("Service Running Time: $minutes minutes, $seconds seconds, $mills ms\n")
            mTextview.append("Power Consumed: $consumedPower%\n")
            // Rebuilds the file name the service used from the same startTime.
            mTextview.append("log path: ${getExternalFilesDir(null)}/PConsumer_$startTime.txt\n\n")
            isRunning = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes2.activity_power_consumer)
        // The non-null assertions fail fast if the layout lacks either view.
        mButton = findViewById<Button>(IdRes2.btn_ctrl)!!
        mButton.setOnClickListener { toggleService() }
        mTextview = findViewById<TextView>(IdRes2.textview)!!
        activityRef = WeakReference(this)

        // Re-enables the component that ConsumerService.onDestroy disables, so the next start
        // works.
        this.packageManager.setComponentEnabledSetting(
            ComponentName(this, ConsumerService::class.java),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
    }

    /**
     * Logs pause and resume times so they can be compared with the drain log.
     */
    override fun onPause() {
        Log.i("PowerConsumer", "onPause: ${System.currentTimeMillis()}")
        super.onPause()
    }

    override fun onResume() {
        Log.i("PowerConsumer", "onResume: ${System.currentTimeMillis()}")
        super.onResume()
    }
}
