/*
 * Drives a driving dashboard fragment: trip events from TripManager update three digit views, two
 * round meters, a compass, trip texts and a speed history line chart, while view models feed the
 * volume, Bluetooth and spectrum widgets. Speed also sets how fast a looped frame animation plays:
 * updateSpeed computes a target step in space, and the fixLevel runnable on the main-thread
 * handler eases mSpace toward it and advances mLevel every frame. onResume sweeps the meters to
 * 240, then after 1.5 s shows the real speed, sets isReady and registers mListener. onPause clears
 * every mHandler callback and removes the listener, so trip events only reach the screen between
 * these two calls. Changes to appId pick one of five card fragments for the media_widget container
 * after a short debounce.
 */
package com.valdetra.launcher11.style

import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.PorterDuff
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.utils.ColorTemplate
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.MainActivity
import com.valdetra.launcher11.R
import com.valdetra.launcher11.style.negative.NegativeBtMusic
import com.valdetra.launcher11.style.negative.NegativeMedia
import com.valdetra.launcher11.style.negative.NegativeMusic
import com.valdetra.launcher11.style.negative.NegativeOnline
import com.valdetra.launcher11.style.negative.NegativeRadio
import com.valdetra.launcher11.views.CompassView
import com.valdetra.launcher11.views.GravityBarRenderer
import com.valdetra.launcher11.views.VisualzerView
import com.valdetra.manger.AutoManager
import com.valdetra.manger.TripManager
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.main.MainModel
import com.valdetra.manger.module.sound.SoundModel
import com.valdetra.utils.BitmapUtils
import com.valdetra.utils.Utils

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import qin.skin.ISkinDelegate
import qin.skin.SkinCore
import qin.widgets.NumberView
import qin.widgets.meter.Meter
import qin.widgets.meter.adapter.RoundLevelAdapter

import syu.base.BaseFragment
import syu.utils.SystemUiHider

/**
 * The trip callbacks and fixVolume look up views through requireView, which throws when the
 * fragment has no view, so they rely on running only while the view exists.
 */
class NegativeScreen : BaseFragment(R.layout.auto_style_host_negative) {

    var mAnim: ImageView? = null
    private var speedLevel: Meter? = null
    private var speedPointer: Meter? = null

    private var animDrawable: LevelListDrawable? = null
    private var systemUiHider: SystemUiHider? = null
    private var mVisualizerView: VisualzerView? = null
    /**
     * False from each onResume until 1.5 s later; while false, onSpeedChanged drops events and
     * updateSpeed leaves space unchanged.
     */
    var isReady = false

    val mainModel by lazy {
        LauncherApplication.me.getViewModelProvider()[MainModel::class.java]
    }
    val bluetoothModel by lazy {
        LauncherApplication.me.getViewModelProvider()[BluetoothModel::class.java]
    }
    val soundModel by lazy {
        LauncherApplication.me.getViewModelProvider()[SoundModel::class.java]
    }
    private val mBearingName: Array<String> by lazy {
        resources.getStringArray(
            R.array.direction
        )
    }

    private var mSpeedH: NumberView? = null
    private var mSpeedM: NumberView? = null
    private var mSpeedL: NumberView? = null

    /**
     * Runs on the main looper and carries fixLevel and the end of the resume sweep; onPause
     * removes all of its callbacks at once.
     */
    val mHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    var mLineChart: LineChart? = null
    var xAxis: XAxis? = null
    var yAxis: YAxis? = null

    /**
     * Built once on first use and shared as the fill of the placeholder data set and of every data
     * set from onSpeedListChanged: a horizontal two-colour gradient combined in MULTIPLY mode with
     * a vertical gradient over a 100 by 100 bitmap.
     */
    val drawable: BitmapDrawable by lazy {
        BitmapDrawable(
            BitmapUtils.createBitmap(
                100f, 100f, ComposeShader(
                    LinearGradient(
                        0f,
                        0f,
                        100f,
                        0f,
                        Color.parseColor("#9C27B0"),
                        Color.parseColor("#4CAF50"),
                        Shader.TileMode.CLAMP
                    ),
                    LinearGradient(
                        0f,
                        0f,
                        0f,
                        100f,
                        Color.parseColor("#9FFFFFFF"),
                        Color.parseColor("#00FFFFFF"),
                        Shader.TileMode.CLAMP
                    ),
                    PorterDuff.Mode.MULTIPLY
                )
            )
        )
    }

    /**
     * Highest animation frame number loaded, and the modulus the frame loop wraps by.
     */
    val LEVEL_CNT = 113
    var testSpeed = 0
    /**
     * Current frame level; kept across pauses and reapplied to the image once the frames finish
     * loading.
     */
    var mLevel = 0
    /**
     * Last speed accepted by onSpeedChanged; a positive value means the frame loop should be
     * running.
     */
    var mSpeed = 0
    /**
     * Frame period in milliseconds, so the loop steps 25 times a second.
     */
    val delay = 40L
    /**
     * Target frames per step, set by updateSpeed; mSpace below is the step actually used and moves
     * toward space by one each frame.
     */
    var space = 1
    var mSpace = 1

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.e("Home", "------------>>> Negative  this: $this")
        systemUiHider = SystemUiHider(view)
        mAnim = view.findViewById(R.id.style_driving_animation)
        mSpeedH = view.findViewById(R.id.speed_value_h)
        mSpeedM = view.findViewById(R.id.speed_value_m)
        mSpeedL = view.findViewById(R.id.speed_value_l)
        speedLevel = view.findViewById(R.id.style_speed_level)
        speedPointer = view.findViewById(R.id.style_speed_pointer)
        // Both meters get a RoundLevelAdapter with their own bitmap, differing in the boolean
        // flag, and updateSpeed feeds both the same tick value.
        speedLevel?.run {
            val drawable = this@NegativeScreen.resources.getDrawable(R.drawable.style_negative_speed_level, null)
            setAdapter(RoundLevelAdapter(true, BitmapUtils.drawable2Bitmap(drawable)))
        }
        speedPointer?.run {
            val drawable = this@NegativeScreen.resources.getDrawable(R.drawable.style_negative_speed_pointer, null)
            setAdapter(RoundLevelAdapter(false, BitmapUtils.drawable2Bitmap(drawable)))
        }
        // A tap on the volume area asks the sound controller to show its volume bar; the safe call
        // skips this when there is no controller.
        view.findViewById<View>(R.id.style_negative_vol_layout).setOnClickListener {
            AutoManager.requestInstance().soundController?.volBarUi(true)
        }
        mLineChart = view.findViewById(R.id.style_speed_linechat)
        initLineChart()
        mVisualizerView = view.findViewById(R.id.style_test)
        mVisualizerView?.setRenderer(
            GravityBarRenderer(
                4,
                2,
                64,
                true,
                true,
                false,
                true
            )
        )
        mainModel.appId.observe(viewLifecycleOwner) {
            checkCardFragment()
        }
        // Current volume and mute state both redraw the same indicator because fixVolume reads
        // both values.
        soundModel.mCurrentVol.observe(viewLifecycleOwner) {
            fixVolume.run()
        }
        soundModel.isMute.observe(viewLifecycleOwner) {
            fixVolume.run()
        }
        soundModel.spectrumData.observe(viewLifecycleOwner) { arr ->
            if (isResumed && arr != null && arr.isNotEmpty()) {
                // Only bins 5 and 6 of the spectrum drive the visualizer; a negative average is
                // clamped to 0 before scaling.
                var average = ((arr[5] + arr[6]) / 2)
                if (average < 0) {
                    average = 0
                }
                val amplitude = (average * 50f).toInt()
                // Worked number: an average of 100000 gives amplitude = 5000000, and the visualizer
                // receives about 0.596.
                mVisualizerView?.update(amplitude / 8388607.toFloat())
            }
        }
        bluetoothModel.bluetoothState.observe(viewLifecycleOwner) {
            // states 0, 1 and 6 show the unconnected icon
            val offState = it == 0 || it == 1 || it == 6
            (requireView().findViewById<View>(R.id.style_negative_bt_status) as? ImageView)
                ?.setImageResource(
                    if (!offState) R.drawable.style_negative_bt_p
                    else R.drawable.style_negative_bt_n
                )
        }
        // Removing before posting debounces changes: several appId updates within 500 ms collapse
        // into one card swap.
        mainModel.appId.observe(viewLifecycleOwner) {
            mh?.removeCallbacks(fixFragmentRunner)
            mh?.postDelayed(fixFragmentRunner, 500)
        }
        // A long press opens the wallpaper screen only when the host is MainActivity; returning
        // true consumes the press in every case.
        view.setOnLongClickListener {
            requireActivity().let { a -> if (a is MainActivity) a.startWallpaperActivity() }
            true
        }
    }

    override fun onResume() {
        // Removing first keeps at most one pending fixFragmentRunner; resume waits 200 ms instead
        // of the 500 ms used for appId changes.
        mh?.removeCallbacks(fixFragmentRunner)
        systemUiHider?.setup()
        mh?.postDelayed(fixFragmentRunner, 200)
        super.onResume()
        if (animDrawable == null) {
            // Frames are decoded off the main thread. animDrawable is set before its levels are
            // filled, so a second resume in the meantime skips the load. The load belongs to this
            // fragment and is cancelled when it is destroyed.
            lifecycleScope.launch(Dispatchers.IO) {
                loadAnimation()
                withContext(Dispatchers.Main) {
                    mAnim?.setImageDrawable(animDrawable)
                    mAnim?.setImageLevel(mLevel)
                }
            }
        }
        // The frame loop stopped by onPause goes on while the vehicle is still moving.
        if (mSpeed > 0) mHandler.postDelayed(fixLevel, 20)
        isReady = false
        // Moves the meters to 240 without touching the digit views; the call at 1.5 s brings them
        // back to the stored speed.
        updateSpeed(240, false)
        mHandler.postDelayed({
            updateSpeed(mSpeed)
            isReady = true
            LauncherApplication.me.mTripManager.addOnTripListener(mListener)
        }, 1500)
    }

    override fun onPause() {
        mh?.removeCallbacks(fixFragmentRunner)
        // Drops the pending end of the resume sweep, which would add the trip listener, and the
        // frame loop.
        mHandler.removeCallbacksAndMessages(null)
        LauncherApplication.me.mTripManager.removeOnTripListener(mListener)
        systemUiHider?.clear()
        super.onPause()
    }

    /**
     * appId 1, 3, 7 and 10 select their own cards; null or any other value falls back to the music
     * card. Cards are lazy, so each is created once per screen and reused.
     */
    private fun checkCardFragment(): BaseFragment {
        return when (mainModel.appId.value) {
            1 -> negativeRadio
            3 -> negativeBtMusic
            7 -> negativeOnline
            10 -> negativeMedia
            else -> negativeMusic
        }
    }

    private val fixFragmentRunner = object : Runnable {
        override fun run() {
            // launchWhenResumed holds the swap until the view lifecycle is resumed, so a runner
            // that fires earlier does not touch fragments in a stopped state.
            viewLifecycleOwner.lifecycleScope.launchWhenResumed {
                fixFragment()
            }
        }
    }

    /**
     * Logs the card currently in media_widget next to the one checkCardFragment picks, then hands
     * the chosen card to replaceContent with fade animations.
     */
    fun fixFragment() {
        val f = currentShowFragment(fragmentManager = childFragmentManager, containerId = R.id.media_widget)
        val to = checkCardFragment()
        Log.e(
            "Home", "fixFragment  from: " + f
                    + "  to: " + to
        )
        replaceContent(
            R.id.media_widget,
            to,
            R.anim.fade_enter,
            R.anim.fade_exit
        )
    }

    /**
     * Builds the resource name from prefix and digit and asks the skin delegate for it; the
     * not-null assertion throws if the skin has no such drawable.
     */
    private val mGetDrawable: (n: Int, pre: String) -> Drawable = { n, pre ->
        (mSkinCore.skinDelegate as ISkinDelegate).getDrawable(pre + n, "drawable")!!
    }

    /**
     * Splits speed into hundreds, tens and units: 105 gives 1, 0, 5 with all three digits shown;
     * 87 hides the hundreds digit; 5 hides both upper digits. With isReal false only the meters
     * and space react.
     */
    fun updateSpeed(speed: Int, isReal: Boolean = true) {
        val speedHValue = speed / 100
        val speedMValue = speed / 10 % 10
        val speedLValue = speed % 10
        if (isReal) {
            mSpeedH?.setNumberDrawable(speedHValue, mGetDrawable)
            mSpeedH?.visibility = if (speedHValue == 0) View.GONE else View.VISIBLE

            mSpeedM?.setNumberDrawable(speedMValue, mGetDrawable)
            mSpeedM?.visibility =
                if (speedMValue == 0 && speedHValue == 0) View.GONE else View.VISIBLE

            mSpeedL?.setNumberDrawable(speedLValue, mGetDrawable)
        }

        // Meter ticks are the speed times 1000, so 60 becomes 60000.
        speedLevel?.updateTick(1000 * speed)
        speedPointer?.updateTick(1000 * speed)
        if (isReady) {
            if (speed > 0) {
                // The target step grows with speed: 60 gives 1 + 5.5 = 6.5, truncated to 6, and
                // 120 gives 12. A speed of 0 keeps the last value, since the loop is stopped
                // anyway.
                space = (1 + speed * 0.09166667f).toInt()
            }
        }
    }

    /**
     * Returns at once if frames exist, so repeated calls load them only once; onResume calls it on
     * an IO thread.
     */
    fun loadAnimation() {
        if (animDrawable != null) {
            return
        }
        animDrawable = LevelListDrawable()
        // The range is inclusive, so 114 frames, 000 to 113, are added. Each frame n sits alone at
        // level n.
        // The application's resources stay readable after this fragment is detached.
        val app = LauncherApplication.me
        for (n in 0..LEVEL_CNT) {
            val id = app.resources.getIdentifier(
                String.format(
                    Locale.US,
                    "style_negative_animation_%03d",
                    n
                ), "drawable", app.packageName
            )
            val d = app.resources.getDrawable(id, null)
            animDrawable?.addLevel(n, n, d)
        }
    }

    val mListener: TripManager.SimpleTripListener =
        object : TripManager.SimpleTripListener() {
            override fun onUnitChanged(unit: Int) {
                // Unit 1 selects the mile labels and any other value the kilometre labels, for the
                // speed, average and mileage texts.
                val u = if (unit == 1) R.string.speed_unit_mi_h
                else R.string.speed_unit_km_h
                val text = getText(u)
                (requireView().findViewById<View>(R.id.style_negative_average_unit) as? TextView)?.text = text
                (requireView().findViewById<View>(R.id.style_negative_speed_unit) as? TextView)?.text = text
                (requireView().findViewById<View>(R.id.style_negative_mileage_unit) as? TextView)?.text =
                    getText(if (unit == 1) R.string.trip_unit_mi else R.string.trip_unit_km)
            }

            override fun onBearingChanged(bearing: Int) {
                var b = bearing
                // The compass gets the raw bearing; only the text below uses the wrapped value.
                requireView().findViewById<CompassView>(R.id.style_compass).setBearing(b)

                // A single wrap, so only bearings from -360 to 719 end up in 0 to 359.
                if (b >= 360) {
                    b -= 360
                } else if (b < 0) {
                    b += 360
                }
                // Each name covers 45 degrees centred on its direction: 100 gives (100 + 22.5) /
                // 45 = 2.72, index 2. Bearing 350 gives index 8, which the modulo folds back by
                // the array size.
                val index = ((b + 22.5) / 45).toInt()
                requireView().findViewById<TextView>(R.id.compass_bearing_title).text =
                    "${mBearingName[index % mBearingName.size]}    ${b}°"
            }

            override fun onMileageChanged(mileage: Float) {
                super.onMileageChanged(mileage)
                (requireView().findViewById<View>(R.id.style_negative_mileage) as? TextView)?.text =
                    String.format(Locale.US, "%.2f", mileage)
            }

            override fun onDurationChanged(duration: Long) {
                super.onDurationChanged(duration)
                // Shows hours and minutes: 3,725,000 ms is 62 whole minutes, shown as "01" and
                // "02".
                val minTotal = duration / 1000 / 60
                (requireView().findViewById<View>(R.id.style_negative_mileage_duration) as? TextView)?.text =
                    String.format(Locale.US, "%02d", minTotal / 60)
                (requireView().findViewById<View>(R.id.style_negative_mileage_duration_min) as? TextView)?.text =
                    String.format(Locale.US, "%02d", minTotal % 60)
            }

            override fun onAverageSpeedChanged(speed: Int) {
                super.onAverageSpeedChanged(speed)
                (requireView().findViewById<View>(R.id.style_negative_average) as? TextView)?.text =
                    speed.toString()
            }

            override fun onSpeedChanged(speed: Int) {
                // Repeated speeds and events during the resume sweep or while not resumed are
                // ignored, so mSpeed only changes here while the screen is live.
                if (isReady && mSpeed != speed && isResumed) {
                    updateSpeed(speed)
                    // Only a change from stopped to moving starts the frame loop and only moving
                    // to stopped ends it; other changes just store the speed, and the running loop
                    // picks up the new space.
                    if (mSpeed <= 0 && speed > 0) {
                        mHandler.removeCallbacks(fixLevel)
                        mHandler.postDelayed(fixLevel, 20)
                        mSpeed = speed
                    } else if (mSpeed > 0 && speed <= 0) {
                        mSpeed = speed
                        mHandler.removeCallbacks(fixLevel)
                    } else {
                        mSpeed = speed
                    }
                }
            }

            override fun onSpeedListChanged(list: ArrayList<Int>) {
                // Each time a value exceeds the running result, the result jumps to that value
                // plus 10: for 50, 55, 70 the steps are 60, 60, 80.
                val maxSpeed = list.fold(0) { acc, s ->
                    if (acc < s) {
                        s + 10
                    } else {
                        acc
                    }
                }
                yAxis?.apply {
                    // The y-axis maximum only grows; a later list with lower speeds keeps the
                    // earlier scale.
                    if (maxSpeed > mAxisMaximum) {
                        mAxisMaximum = maxSpeed.toFloat()
                    }
                }
                mLineChart?.run {
                    // The list is reversed before indexing, so its last element is plotted at x 0
                    // and its first element at the highest x.
                    setData(LineData(LineDataSet(list.reversed().mapIndexed { index, d ->
                        Entry(
                            index.toFloat(), d.toFloat()
                        )
                    }, "D0").apply {
                        mode = LineDataSet.Mode.LINEAR
                        fillDrawable = drawable
                        setDrawFilled(true)
                        setDrawValues(false)
                        setDrawCircleHole(false)
                        setDrawCircles(false)
                    }))
                    postInvalidate()
                }
            }
        }

    private val negativeMusic: NegativeMusic by lazy { NegativeMusic() }
    private val negativeMedia: NegativeMedia by lazy { NegativeMedia() }
    private val negativeBtMusic: NegativeBtMusic by lazy { NegativeBtMusic() }
    private val negativeRadio: NegativeRadio by lazy { NegativeRadio() }
    private val negativeOnline: NegativeOnline by lazy { NegativeOnline() }

    val mSkinCore: SkinCore by lazy { SkinCore.skinCore() }

    // advances the animation frame by a speed-dependent step
    val fixLevel = object : Runnable {
        override fun run() {
            // mSpace moves one step per frame toward space: going from 1 to 6 takes five frames,
            // 200 ms, which smooths the change in animation speed.
            if (mSpace != space) {
                mSpace = when {
                    mSpace > space -> mSpace - 1
                    mSpace < space -> mSpace + 1
                    else -> mSpace
                }
            }
            // The step wraps modulo LEVEL_CNT, so this runnable cycles levels 0 to 112. Example:
            // level 110 with mSpace 6 gives 116 % 113 = 3.
            mLevel = (mLevel + mSpace) % (LEVEL_CNT)
            mAnim?.setImageLevel(mLevel)
            // Removing itself before reposting keeps a single pending copy, even if the loop was
            // also posted from onResume or onSpeedChanged.
            mHandler.removeCallbacks(this)
            mHandler.postDelayed(this, delay)

        }
    }

    private val fixVolume = object : Runnable {
        override fun run() {
            // A missing volume counts as 0, and mute forces 0 whatever the stored level.
            var volume = soundModel.mCurrentVol.value ?: 0
            volume = if (soundModel.isMute.value == true) 0 else volume

            // Volumes 1 to 18 blend blue to green and 19 to 36 blend green to red, with 18 steps
            // each: 27 passes 9 of 18 toward red. Zero and values above 36 get grey.
            val color = when (volume) {
                in 1..18 -> Utils.blendColor(Color.BLUE, Color.GREEN, volume, 18)
                in 19..36 -> Utils.blendColor(Color.GREEN, Color.RED, volume - 18, 18)
                else -> Color.argb(1F, .5F, .5F, .5F)
            }
            requireView().findViewById<View>(R.id.style_negative_vol_color).background =
                ColorDrawable(color)
            (requireView().findViewById<View>(R.id.style_negative_vol) as? TextView)?.let { c ->
                c.text = String.format("%02d", volume)
                c.setTextColor(if (volume != 0) Color.WHITE else Color.RED)
            }
        }
    }

    /**
     * Feeds mListener a fake speed each second, rising by 3 and wrapping at 130: 129 is followed
     * by 132 % 130 = 2.
     */
    val test = object : Runnable {
        override fun run() {
            mListener.onSpeedChanged(testSpeed)
            testSpeed = (testSpeed + 3) % 130
            mHandler.postDelayed(this, 1000)
        }
    }

    /**
     * Configures the chart as a static, touchless display: no grid, hidden x labels, no right
     * axis, and a left axis from 0 to 80 with exactly four labels.
     */
    private fun initLineChart() {
        mLineChart?.run {
            setBackgroundColor(Color.TRANSPARENT)
            description?.isEnabled = false
            setScaleEnabled(false)
            setTouchEnabled(false)
            this@NegativeScreen.xAxis = this.xAxis
            this@NegativeScreen.xAxis?.run {
                setDrawGridLines(false)
                setDrawAxisLine(false)
                position = XAxis.XAxisPosition.BOTTOM
                axisLineColor = Color.parseColor("#66989494")
                textColor = Color.TRANSPARENT
            }
            axisRight?.isEnabled = false
            this@NegativeScreen.yAxis = axisLeft
            this@NegativeScreen.yAxis?.run {
                axisMinimum = 0f
                mAxisMaximum = 80f
                axisLineColor = Color.parseColor("#66989494")
                textColor = Color.parseColor("#C4C0C0")
                textSize = this@NegativeScreen.resources.getDimension(R.dimen.style_host_trip_textsize_min) * 2 / 3
                setLabelCount(4, true)
            }
            legend?.isEnabled = false
            // Placeholder data with two points at height 0, x 0 and x 30, gives the chart a filled
            // baseline before the first speed list arrives.
            setData(LineData(LineDataSet(arrayListOf(Entry(0f, 0f), Entry(30f, 0f)), "D0").apply {
                setDrawHighlightIndicators(false)
                mode = LineDataSet.Mode.LINEAR
                setDrawValues(false)
                setDrawCircleHole(false)
                setDrawCircles(false)
                color = Color.TRANSPARENT
                fillDrawable = drawable
                setDrawFilled(true)
            }))
            // The render shader needs the content width, so this waits for the first layout with a
            // real size, sets a gradient across contentRect, recolours the data sets, and then
            // removes itself so it runs only once.
            viewTreeObserver?.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (width > 0 && height > 0) {
                        renderer?.paintRender?.shader = LinearGradient(
                            0f, 0f,
                            contentRect.width().toFloat(), 0f,
                            Color.parseColor("#9C27B0"),
                            Color.parseColor("#4CAF50"),
                            Shader.TileMode.CLAMP
                        )
                        (data as LineData).dataSets?.forEach {
                            if (it is LineDataSet) {
                                it.color = ColorTemplate.getHoloBlue()
                            }
                        }
                        viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }
            })
        }
    }
}
