/*
 * Turns accelerometer samples and GPS fixes into a shared InspectorState flow, plus database rows
 * for detection sessions and line mapping. Each accelerometer sample passes through a low-pass
 * step, a Kalman step and the user's offset, scale and gain, and is then graded against three
 * threshold pairs. While recording, the peaks of each sampling window become DetectionRecord rows,
 * which are saved in batches. GPS fixes are screened for jumps, smoothed, turned into a displaced
 * mileage and passed to processLocationUpdate, while a one-second watchdog marks GPS as lost after
 * 5 s and dead-reckons the mileage forward. Clients bind, call applySettings and startListening,
 * and then start and stop detection or mapping; the stop calls drain their buffers under their
 * locks.
 */
package com.example.myapplication

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A fix implying a faster movement (111 m/s, about 400 km/h) is treated as a GPS jump, and dead
 * reckoning never adds more than this per tick.
 */
const val MAX_SPEED_MPS = 111f

/**
 * Dead reckoning stops once 1,800,000 ms (30 minutes) have passed since the last real fix.
 */
const val MAX_DEAD_RECKONING_MS = 1_800_000L

/**
 * Bound service that samples the accelerometer and GPS, classifies vibration peaks and stores
 * detection records and mapping points.
 */
class InspectorService : Service(), SensorEventListener, LocationListener {
    /**
     * Bound clients in the same process cast the IBinder to this type and read service to call
     * methods directly.
     */
    inner class LocalBinder : Binder() {
        val service: InspectorService get() = this@InspectorService
    }

    private val binder = LocalBinder()
    /**
     * Every sensor, GPS and session change is a copy-and-replace through update, so readers of
     * serviceState see whole snapshots.
     */
    val _serviceState = MutableStateFlow(InspectorState())
    val serviceState: StateFlow<InspectorState> = _serviceState.asStateFlow()
    lateinit var database: InspectorDatabase
    /**
     * SupervisorJob keeps one failed coroutine, such as a batch save or a fix, from cancelling the
     * watchdog and the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Location pipeline (processLocationUpdate)
    var lastBearingTime = 0L
    /**
     * Read by adjustLocationStrategy, where a value above 0.5 selects the 500 ms GPS interval.
     */
    var bearingScore = 0f
    var lastBearing = 0f
    var lastCacheLat = 0.0
    var lastCacheLng = 0.0
    var lastCacheTime = 0L
    var cachedNearestPoints: List<MileageReference> = emptyList()
    val mismatchCount = AtomicInteger(0)
    /**
     * Mileage base for the next fix's displacement and for dead reckoning; 0 or less means
     * unknown, which turns both off.
     */
    @Volatile var lastValidMileage = 0.0
    /**
     * Set by handleLocation before it processes a fix; while it is set, later fixes are skipped.
     */
    val isDbSearching = AtomicBoolean(false)
    @Volatile var isGpsLost = false
    /**
     * Raised when a fix arrives while GPS is marked lost.
     */
    @Volatile var gpsRecoveryPending = false
    /**
     * Time of the last real fix before the loss, not the moment the loss was detected.
     */
    @Volatile var gpsLostStartTime = 0L
    /**
     * Mileage held when the loss was detected; the first fix afterwards measures its displacement
     * from here.
     */
    @Volatile var gpsLostMileage = 0.0
    var tunnelEntryLat = 0.0
    var tunnelEntryLng = 0.0
    /**
     * Each entry is (start, end, drift) and is applied to the session in stopDetection; iterating
     * needs the list's own lock, as taken there.
     */
    val pendingCalibrations: MutableList<Triple<Long, Long, Double>> = java.util.Collections.synchronizedList(mutableListOf())

    // Mapping
    @Volatile var isMappingActive = false
    var mappingTotalDist = 0.0
    val mappingBuffer = mutableListOf<TemporaryMappingPoint>()
    /**
     * handleLocation compares this before and after processLocationUpdate to learn whether a
     * mapping point was added.
     */
    val mappingPointsCounter = AtomicInteger(0)

    // Detection
    val recordBuffer = mutableListOf<DetectionRecord>()
    private val kalmanX = KalmanFilter(0.01f, 0.1f)
    private val kalmanZ = KalmanFilter(0.01f, 0.1f)
    private var lowX = 0f
    private var lowZ = 0f
    private var lastSampleTime = 0L
    private var windowStart = 0L
    /**
     * Largest absolute corrected X and Z values in the current sampling window; both are cleared
     * when a record is written.
     */
    private var peakX = 0f
    private var peakZ = 0f
    /** Filtered readings in g before offsets and scales, read by calibration. */
    @Volatile var rawX = 0f
    @Volatile var rawZ = 0f

    // GPS
    private var lastFix: Location? = null
    private var lastFixTime = 0L
    private var smoothedSpeed = 0f
    /**
     * 0 means no request is active, which makes adjustLocationStrategy register again.
     */
    private var locationInterval = 0L
    private var watchdog: Job? = null

    override fun onCreate() {
        super.onCreate()
        // Must run before any method touches database, because reading the lateinit field earlier
        // throws.
        database = InspectorDatabase.getDatabase(this)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        (getSystemService(Context.SENSOR_SERVICE) as SensorManager).unregisterListener(this)
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        scope.cancel()
        super.onDestroy()
    }

    /** Takes the view model's settings (filter, gain, scales, offsets, thresholds, language). */
    fun applySettings(s: InspectorState) = _serviceState.update {
        // Only these fields are taken from s; the recording, GPS, mileage and session fields
        // already in the service's state are kept.
        it.copy(
            isEnglish = s.isEnglish, filterAlpha = s.filterAlpha, baseGain = s.baseGain, scaleX = s.scaleX, scaleZ = s.scaleZ,
            offsetX = s.offsetX, offsetZ = s.offsetZ, l1H = s.l1H, l1V = s.l1V, l2H = s.l2H, l2V = s.l2V, l3H = s.l3H, l3V = s.l3V,
            samplingInterval = s.samplingInterval
        )
    }

    /** Registers the accelerometer and, with location permission, GPS updates. */
    @SuppressLint("MissingPermission")
    fun startListening() {
        val sm = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        // Clearing the interval makes adjustLocationStrategy request updates again, even if the
        // wanted interval is unchanged.
        locationInterval = 0L
        adjustLocationStrategy()
        // The watchdog is launched only once; later calls reuse it.
        if (watchdog == null) watchdog = scope.launch {
            while (isActive) { delay(1000); checkGpsLost(System.currentTimeMillis()) }
        }
    }

    /** Re-requests GPS at 500 ms while turning or fast, else 1 s. */
    @SuppressLint("MissingPermission")
    fun adjustLocationStrategy() {
        // For example, smoothedSpeed 25 m/s with bearingScore 0.2 gives 500 ms, while 10 m/s with
        // 0.2 gives 1000 ms.
        val wanted = if (bearingScore > 0.5f || smoothedSpeed > 20f) 500L else 1000L
        // Returns early when the interval is unchanged, so each fix does not re-register GPS.
        if (wanted == locationInterval) return
        locationInterval = wanted
        try {
            (getSystemService(Context.LOCATION_SERVICE) as LocationManager)
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, wanted, 0f, this, Looper.getMainLooper())
        } catch (e: SecurityException) {
            // Without permission the interval is reset, so a later call tries again.
            locationInterval = 0L
        }
    }

    /**
     * Maps any angle into -180..180 with a remainder and one wrap: 370 gives 10, -190 gives 170,
     * and 540 gives 180.
     */
    fun normalizeAngle(a: Float): Float {
        var r = a % 360f
        if (r > 180f) r -= 360f
        if (r < -180f) r += 360f
        return r
    }

    // ---------------- accelerometer ----------------

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onSensorChanged(event: SensorEvent) {
        // Only X (values[0]) and Z (values[2]) are used; Y is ignored.
        if (event.sensor?.type != Sensor.TYPE_ACCELEROMETER) return
        processSample(event.values[0], event.values[2], System.currentTimeMillis())
    }

    /** One accelerometer sample in m/s²: filter, correct, classify, buffer. */
    fun processSample(ax: Float, az: Float, now: Long) {
        val s = _serviceState.value
        // The first sample assumes 20 ms; later gaps are clamped to 1 ms..1 s, so a pause cannot
        // feed a huge step into the filters.
        val dt = if (lastSampleTime == 0L) 0.02f else ((now - lastSampleTime) / 1000f).coerceIn(0.001f, 1f)
        lastSampleTime = now
        // Exponential low-pass in g: with filterAlpha 0.2, an input of 1 g after a value of 0
        // gives 0.2 g, then 0.36 g on the next sample.
        lowX = s.filterAlpha * (ax / SensorManager.GRAVITY_EARTH) + (1 - s.filterAlpha) * lowX
        lowZ = s.filterAlpha * (az / SensorManager.GRAVITY_EARTH) + (1 - s.filterAlpha) * lowZ
        rawX = kalmanX.filter(lowX, dt)
        rawZ = kalmanZ.filter(lowZ, dt)
        // The offset is removed before scaling: raw 0.15, offset 0.05, scale 2 and gain 1.5 give
        // 0.3.
        val x = (rawX - s.offsetX) * s.scaleX * s.baseGain
        val z = (rawZ - s.offsetZ) * s.scaleZ * s.baseGain
        peakX = maxOf(peakX, abs(x))
        peakZ = maxOf(peakZ, abs(z))
        // The live level uses the current sample; the record below uses the window peaks.
        val level = alertLevel(s, abs(x), abs(z))
        // The suffix is V when the vertical value alone reaches the threshold of the level found,
        // otherwise H; for NORMAL the threshold is Float.MAX_VALUE, so the suffix is H, but the
        // label does not use it.
        val axis = if (abs(z) >= levelThreshold(s, level, true)) "V" else "H"
        // Keeps only the last 100 corrected values of each axis.
        _serviceState.update {
            it.copy(
                x = x, z = z, currentAlert = if (level == "NORMAL") "正常" else level + axis,
                xHistory = (it.xHistory + x).takeLast(100), zHistory = (it.zHistory + z).takeLast(100)
            )
        }
        // windowStart is 0 after startDetection, so a session's first sample writes a record at
        // once; after that, one record is written per samplingInterval ms.
        if (s.isRecording && now - windowStart >= s.samplingInterval) {
            val peakLevel = alertLevel(s, peakX, peakZ)
            // Position, mileage and session fields are read again, after the update above.
            val st = _serviceState.value
            val record = DetectionRecord(
                sessionId = st.currentSessionId, timestamp = now, verticalAcc = peakZ, horizontalAcc = peakX,
                latitude = st.latitude, longitude = st.longitude, speed = st.speed, alertLevel = peakLevel,
                alertValue = maxOf(peakX, peakZ), mileage = st.currentMileage, mileageValue = st.mileageValue,
                isEstimated = isGpsLost, infrastructure = st.currentFeatures, lineName = st.lineName,
                vehicleType = st.vehicleType, trainNumber = st.trainNumber, lineDirection = st.lineDirection,
                calibratedMileage = if (isGpsLost) st.mileageValue else null
            )
            windowStart = now
            peakX = 0f
            peakZ = 0f
            // The full buffer is copied and cleared inside the lock but saved outside it, so
            // sampling never waits on the database.
            val batch = synchronized(recordBuffer) {
                recordBuffer.add(record)
                // The 100th add returns a 100-record batch and leaves the buffer empty.
                if (recordBuffer.size >= 100) recordBuffer.toList().also { recordBuffer.clear() } else null
            }
            batch?.let { scope.launch { saveRemainingBuffer(it) } }
        }
    }

    /**
     * Levels are checked from L3 down, so the highest level met wins: with l1H 0.1, l2H 0.2, l3H
     * 0.3, h 0.25 and v below every vertical limit, the result is L2.
     */
    private fun alertLevel(s: InspectorState, h: Float, v: Float) = when {
        h >= s.l3H || v >= s.l3V -> "L3"
        h >= s.l2H || v >= s.l2V -> "L2"
        h >= s.l1H || v >= s.l1V -> "L1"
        else -> "NORMAL"
    }

    private fun levelThreshold(s: InspectorState, level: String, vertical: Boolean) = when (level) {
        "L3" -> if (vertical) s.l3V else s.l3H
        "L2" -> if (vertical) s.l2V else s.l2H
        "L1" -> if (vertical) s.l1V else s.l1H
        else -> Float.MAX_VALUE
    }

    // ---------------- detection session ----------------

    /** Writes the Session row, then records every sample window under [sessionId]. */
    suspend fun startDetection(sessionId: Long, vehicleType: String, trainNumber: String, direction: String) {
        // The Session row is written before isRecording turns on, so no record is produced before
        // its session exists.
        database.detectionDao().insertSession(Session(sessionId, System.currentTimeMillis()))
        pendingCalibrations.clear()
        kalmanX.reset()
        kalmanZ.reset()
        // Zero makes the first sample write a record immediately.
        windowStart = 0L
        _serviceState.update {
            // A blank train number falls back to the InspectorState default.
            it.copy(isRecording = true, currentSessionId = sessionId, vehicleType = vehicleType,
                trainNumber = trainNumber.ifBlank { InspectorState().trainNumber }, lineDirection = direction)
        }
    }

    /** Stops recording, saves the buffer and applies the GPS-loss calibrations. */
    suspend fun stopDetection() {
        val sessionId = _serviceState.value.currentSessionId
        // Recording is turned off first, so processSample adds nothing while the buffer is
        // drained.
        _serviceState.update { it.copy(isRecording = false) }
        val rest = synchronized(recordBuffer) { recordBuffer.toList().also { recordBuffer.clear() } }
        saveRemainingBuffer(rest)
        // Calibrations run only after the remaining records have been written.
        synchronized(pendingCalibrations) { pendingCalibrations.toList().also { pendingCalibrations.clear() } }
            .forEach { (start, end, drift) -> database.detectionDao().calibrateGpsLostRecords(sessionId, start, end, drift) }
    }

    fun setManualMileage(m: Double) {
        // Also becomes the base for the next fix and for dead reckoning.
        lastValidMileage = m
        _serviceState.update { it.copy(mileageValue = m, currentMileage = MileageUtils.formatMileage(m)) }
    }

    // ---------------- mapping ----------------

    fun startMapping(lineName: String, startMileage: Double, direction: String) {
        synchronized(mappingBuffer) { mappingBuffer.clear() }
        mappingTotalDist = 0.0
        mappingPointsCounter.set(0)
        // A known mileage is kept; startMileage is used only when none is known.
        if (lastValidMileage <= 0.0) lastValidMileage = startMileage
        isMappingActive = true
        _serviceState.update {
            it.copy(isMapping = true, mappingLineName = lineName, mappingStartMileage = startMileage, lineDirection = direction,
                mappingPoints = emptyList(), mappingPointCount = 0, mappingTotalDist = 0.0)
        }
    }

    /** Ends collection and stores the points still buffered. */
    suspend fun stopMapping() {
        isMappingActive = false
        val rest = synchronized(mappingBuffer) { mappingBuffer.toList().also { mappingBuffer.clear() } }
        if (rest.isNotEmpty()) database.detectionDao().insertTemporaryMappingPoints(rest)
        _serviceState.update { it.copy(isMapping = false, mappingPoints = emptyList(), mappingPointCount = 0) }
    }

    /** Called under the mappingBuffer lock: hands the buffered points to the database. */
    fun saveMappingBatch() {
        // The coroutine gets a copy, because the list is cleared before the insert runs.
        val batch = mappingBuffer.toList()
        mappingBuffer.clear()
        scope.launch { database.detectionDao().insertTemporaryMappingPoints(batch) }
    }

    fun updateMappingPoints(transform: (List<MappingPoint>) -> List<MappingPoint>) =
        _serviceState.update { it.copy(mappingPoints = transform(it.mappingPoints)) }

    // ---------------- GPS ----------------

    override fun onLocationChanged(location: Location) {
        // Handled on the Default dispatcher rather than the main looper; the arrival time is taken
        // here.
        scope.launch { handleLocation(location, System.currentTimeMillis()) }
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}

    suspend fun handleLocation(loc: Location, now: Long) {
        val prev = lastFix
        // 0 on the first fix, which skips the jump check and the derived speed.
        val dt = if (prev == null) 0f else (now - lastFixTime) / 1000f
        val displacement = if (prev == null) 0.0 else MileageUtils.calculateDistance(prev.latitude, prev.longitude, loc.latitude, loc.longitude)
        // A fix implying more than MAX_SPEED_MPS since the last one is a GPS jump and is dropped.
        if (prev != null && dt > 0f && displacement / dt > MAX_SPEED_MPS) return
        // Only one fix is processed while isDbSearching is set; a fix arriving meanwhile is
        // dropped, not queued.
        if (!isDbSearching.compareAndSet(false, true)) return
        // The reported speed is preferred; otherwise it is displacement over time, so 150 m in 10
        // s gives 15 m/s.
        val speed = if (loc.hasSpeed()) loc.speed else if (dt > 0f) (displacement / dt).toFloat() else 0f
        // Exponential smoothing: a smoothed 10 followed by a reading of 20 gives 13; the first fix
        // is taken as it is.
        smoothedSpeed = if (prev == null) speed else 0.7f * smoothedSpeed + 0.3f * speed
        lastFix = loc
        lastFixTime = now
        // isGpsLost stays set here; only the flag in the published state is cleared below.
        if (isGpsLost) gpsRecoveryPending = true
        // Snapshot taken before this fix's update, so processLocationUpdate gets the previous
        // position and direction.
        val state = _serviceState.value
        // After a loss the displacement runs from the last real fix, so it starts from the mileage held there.
        val base = if (isGpsLost && gpsLostMileage > 0.0) gpsLostMileage else lastValidMileage
        // Without a known base, 0.0 is passed on as the physical mileage.
        val physical = if (base > 0.0) MileageUtils.calculateDisplacedMileage(base, displacement, state.lineDirection) else 0.0
        val pointsBefore = mappingPointsCounter.get()
        _serviceState.update {
            it.copy(latitude = loc.latitude, longitude = loc.longitude, speed = speed, gpsAccuracy = loc.accuracy,
                satelliteCount = loc.extras?.getInt("satellites") ?: it.satelliteCount, isGpsLost = false,
                lastMappingLat = loc.latitude, lastMappingLng = loc.longitude)
        }
        // prev == null tells processLocationUpdate that this is the first fix.
        processLocationUpdate(loc, now, smoothedSpeed, physical, state, prev == null, displacement)
        // A rise in the counter means processLocationUpdate accepted a mapping point, which is
        // then added to the published list with the running total distance.
        if (mappingPointsCounter.get() > pointsBefore) {
            updateMappingPoints { it + MappingPoint(loc.latitude, loc.longitude, mappingTotalDist, timestamp = now, lineDirection = state.lineDirection) }
        }
    }

    /** Without a fix for 5 s GPS counts as lost; the mileage is then dead-reckoned from the last speed. */
    fun checkGpsLost(now: Long) {
        // Nothing is done before the first fix.
        val prev = lastFix ?: return
        // With the last fix at 10 000 ms, a check at 14 500 returns here, while a check at 15 000
        // begins the loss.
        if (now - lastFixTime < 5000) return
        // The entry state is captured once per loss; later ticks only extend the estimate.
        if (!isGpsLost) {
            isGpsLost = true
            gpsLostStartTime = lastFixTime
            gpsLostMileage = lastValidMileage
            tunnelEntryLat = prev.latitude
            tunnelEntryLng = prev.longitude
            _serviceState.update { it.copy(isGpsLost = true) }
        }
        val elapsed = now - gpsLostStartTime
        // Stops 30 minutes after the last fix, or when no mileage is known.
        if (elapsed > MAX_DEAD_RECKONING_MS || lastValidMileage <= 0.0) return
        // The watchdog ticks once a second, so the step is the speed in m/s times 1 s: 20 m/s adds
        // 20 m per tick.
        val step = smoothedSpeed.coerceAtMost(MAX_SPEED_MPS) * 1.0
        val estimate = MileageUtils.calculateDisplacedMileage(lastValidMileage, step, _serviceState.value.lineDirection)
        // The estimate becomes the base for the next tick, so the steps add up.
        lastValidMileage = estimate
        _serviceState.update { it.copy(mileageValue = estimate, currentMileage = MileageUtils.formatMileage(estimate)) }
    }
}
