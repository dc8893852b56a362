/*
 * Tests of the risk records screen, an app's history screen and the clear-data action in
 * SettingsActivity, which together read back what the services store in usage_history. Each test
 * seeds rows straight into the table with row() at times offset from t, then launches an activity
 * and reads its list. items() idles the main looper and lays the RecyclerView out at a fixed size,
 * so the rows are bound as child views. chips() flattens the chip rows of one item and treats
 * orange text as the background-use mark. Protect.reset() before and after each test clears the
 * shared service state and the repository's write throttle.
 */
package com.OBRENEX.YSD.PDB

import android.content.ContentValues
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.OBRENEX.YSD.PDB.adapter.RiskRecordsAdapter
import com.OBRENEX.YSD.PDB.database.UsageDatabase
import com.OBRENEX.YSD.PDB.database.UsageHistoryRepository
import com.OBRENEX.YSD.PDB.model.DeviceType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RiskRecordsTest {
    @Before fun clean() = Protect.reset()
    @After fun stop() = Protect.reset()

    /**
     * JUnit builds a new instance for each test method, so each test gets its own t.
     */
    private val t = System.currentTimeMillis()
    /**
     * The colour that marks a chip or a history entry as background use.
     */
    private val orange get() = Protect.app.getColor(android.R.color.holo_orange_light)

    /** A stored usage_history row, as the services write them, at a chosen time. */
    private fun row(pkg: String, type: DeviceType, at: Long, bg: Boolean, risk: String) {
        // use() closes the database once the insert is done.
        UsageDatabase(Protect.app).writableDatabase.use {
            it.insert("usage_history", null, ContentValues().apply {
                // app_name is the last package segment, e.g. com.example.recorder gives recorder,
                // which is what the screens show.
                put("package_name", pkg); put("app_name", pkg.substringAfterLast('.')); put("device_type", type.name)
                // is_background is stored as 1 or 0.
                put("timestamp", at); put("is_background", if (bg) 1 else 0); put("risk_level", risk)
            })
        }
    }

    /**
     * setup() runs create, start and resume, so the screen has done its first load by the time it
     * is returned.
     */
    private fun records(type: String) = Robolectric.buildActivity(RiskRecordsActivity::class.java,
        Intent(Protect.app, RiskRecordsActivity::class.java).putExtra("record_type", type)).setup().get()

    private fun <T : View> laidOut(v: T): T = v.apply {
        // Without a measure and layout the RecyclerView binds no children. The 20000 px height
        // leaves room for every row the tests seed.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 20000)
    }
    private fun items(a: RiskRecordsActivity): List<View> {
        // Idles first so any load posted to the main looper has reached the adapter.
        Protect.idle()
        val rv = laidOut(a.findViewById<RecyclerView>(R.id.riskRecordsRecyclerView))
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /** Permission chips: label, and whether it is marked as background use. */
    private fun chips(item: View): List<Pair<String, Boolean>> {
        val box = item.findViewById<ViewGroup>(R.id.permissionChips)
        // The chip box holds rows, and each row holds chip TextViews; this flattens both levels in
        // display order.
        return (0 until box.childCount).flatMap { r -> (box.getChildAt(r) as ViewGroup).let { row -> (0 until row.childCount).map { row.getChildAt(it) as TextView } } }
            .map { it.text.toString() to (it.currentTextColor == orange) }
    }

    /** Job 8: gated from the tabs; the screen lists grouped apps with chips, badge and time, explains, revokes and refreshes. */
    @Test
    fun riskRecordsScreen() {
        val out = Protect.main().get()
        Protect.click(out, R.id.btnViewHistory)
        assertEquals("需要登录", Protect.confirmTitle())
        Protect.login()
        val a = Protect.main().get()
        Protect.click(a, R.id.btnViewHistory)
        assertEquals(VipActivity::class.java.name, Protect.nextActivity(a)?.component?.className)
        Protect.membership(true)
        // Pairs each tab with the record_type extra the records screen is expected to get.
        for ((tab, type) in listOf(R.id.tab_qieting to "microphone", R.id.tab_tupian to "image", R.id.tab_tongxin to "communication")) {
            Protect.click(a, tab)
            // Both the history button and the status area open the records screen for the current
            // tab.
            for (id in listOf(R.id.btnViewHistory, R.id.statusContainer)) {
                Protect.click(a, id)
                val next = Protect.nextActivity(a)!!
                assertEquals(RiskRecordsActivity::class.java.name, next.component?.className)
                assertEquals(type, next.getStringExtra("record_type"))
            }
        }

        val rec = "com.example.recorder"
        // Rows at t-10 s and t-30 s from one app are 20 s apart and form one item. The chat row at
        // t-20 s is separate, and the row at t-200 s is its own item. Newest first, that gives
        // recorder, chat, recorder.
        row(rec, DeviceType.MICROPHONE, t - 10_000, true, "LOW")
        row(rec, DeviceType.MICROPHONE, t - 30_000, true, "LOW")
        row("com.example.chat", DeviceType.MICROPHONE, t - 20_000, false, "SAFE")
        row(rec, DeviceType.MICROPHONE, t - 200_000, true, "MEDIUM")
        val r = records("microphone")
        assertEquals("窃听保护记录", r.findViewById<TextView>(R.id.titleText).text)
        val list = items(r)
        assertEquals(listOf("recorder", "chat", "recorder"), list.map { it.text(R.id.appName) })
        assertEquals(listOf("低风险", "安全", "中风险"), list.map { it.text(R.id.riskLevel) })
        // The item's time comes from its newest row, t-10 s.
        assertEquals(SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(t - 10_000)), list[0].text(R.id.usageTime))
        assertEquals(listOf("麦克风" to true), chips(list[0]))
        assertEquals(listOf("麦克风" to false), chips(list[1]))

        Protect.click(r, R.id.infoButton)
        assertEquals("风险评级说明", Protect.confirmTitle())
        // Revoke opens the system app-details page for that item's package.
        list[0].findViewById<View>(R.id.revokePermissionButton).performClick()
        val settings = Protect.nextActivity(r)!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:$rec", settings.dataString)

        row("com.example.late", DeviceType.MICROPHONE, System.currentTimeMillis(), true, "LOW")
        // Advancing the clock 3 s lets the periodic reload pick up the newly written row, which
        // then sorts first.
        Protect.idleFor(3_000)   // the screen reloads every 3 s while open
        assertEquals("late", items(r)[0].text(R.id.appName))
    }

    /** RiskRecordsActivity: record_type to device types, per-app grouping within a minute, background chips, empty list. */
    @Test
    fun recordTypesAndGrouping() {
        // Built without a login: the activity stays open behind the login prompt rather than
        // finishing.
        val gated = Robolectric.buildActivity(RiskRecordsActivity::class.java).setup()   // logged out: the login prompt stays
        assertFalse(gated.get().isFinishing)
        assertEquals("需要登录", Protect.confirmTitle())
        Protect.login(); Protect.membership(true)
        assertTrue(items(records("microphone")).isEmpty())
        row("com.example.voice", DeviceType.MICROPHONE, t, true, "LOW")
        // 50 s after the newest row, so it joins that group.
        row("com.example.voice", DeviceType.MICROPHONE, t - 50_000, false, "SAFE")   // joins the group at t
        // 20 s from the row before it but 70 s from the group's newest row, so grouping is
        // measured from the newest row.
        row("com.example.voice", DeviceType.MICROPHONE, t - 70_000, true, "LOW")     // 70 s from t: its own group
        row("com.example.cam", DeviceType.CAMERA, t - 5_000, true, "LOW")
        row("com.example.cam", DeviceType.GALLERY, t - 6_000, false, "SAFE")
        row("com.example.msg", DeviceType.CONTACTS, t - 7_000, true, "MEDIUM")
        row("com.example.msg", DeviceType.LOCATION, t - 8_000, true, "MEDIUM")
        row("com.example.sms", DeviceType.SMS, t - 9_000, false, "SAFE")

        fun shown(type: String) = items(records(type)).map { it.text(R.id.appName) to chips(it) }
        assertEquals(listOf("voice", "voice"), shown("microphone").map { it.first })
        // Resuming after the login makes the gated activity load the two microphone groups.
        assertEquals(2, items(gated.pause().resume().get()).size)   // a resume after login loads them

        // The adapter's timeline (a day header, then records) and back to the app list, on the same list.
        val adapter = gated.get().findViewById<RecyclerView>(R.id.riskRecordsRecyclerView).adapter as RiskRecordsAdapter
        // The timeline holds one header, which is a TextView, plus the three microphone rows, so
        // three non-TextView items are counted.
        adapter.updateTimeline(UsageHistoryRepository(Protect.app).getTimelineRecords(listOf(DeviceType.MICROPHONE)))
        assertEquals(3, items(gated.get()).count { it !is TextView })
        // An empty timeline switches the same list back to the grouped app items.
        adapter.updateTimeline(emptyList())
        assertEquals(listOf("voice", "voice"), items(gated.get()).map { it.text(R.id.appName) })
        // image covers CAMERA and GALLERY, and communication covers CONTACTS, LOCATION and SMS. An
        // unknown record_type shows only the CAMERA row.
        assertEquals(listOf("cam" to listOf("相机" to true, "存储/相册" to false)), shown("image"))
        assertEquals(listOf("msg" to listOf("GPS位置" to true, "通讯录" to true), "sms" to listOf("短信" to false)), shown("communication"))
        assertEquals(listOf("cam" to listOf("相机" to true)), shown("anything else"))
    }

    /** Job 9: a record opens that app's seven-day history with its counts and last use, or the empty state. */
    @Test
    fun appHistoryFromARecord() {
        Protect.login(); Protect.membership(true)
        val pkg = "com.example.recorder"
        // m is the start of the minute two minutes before t. For example, t=1_000_125_000 gives
        // 16668-2=16666 minutes, so m=999_960_000 and both camera rows fall in that one minute.
        val m = (t / 60_000 - 2) * 60_000   // a minute that has passed
        row(pkg, DeviceType.MICROPHONE, t - 5_000, true, "LOW")
        row(pkg, DeviceType.CAMERA, m + 1_000, false, "SAFE")
        // It duplicates the previous row's minute and type, so the history shows 2 entries in
        // total: the microphone row and one camera row.
        row(pkg, DeviceType.CAMERA, m + 2_000, false, "SAFE")   // same minute and type: shown once
        // Left out by the seven-day window, so it adds nothing to the count.
        row(pkg, DeviceType.MICROPHONE, t - 8 * 86_400_000L, true, "LOW")   // older than seven days
        val r = records("microphone")
        items(r)[0].performClick()
        val open = Protect.nextActivity(r)!!
        assertEquals(AppHistoryActivity::class.java.name, open.component?.className)
        assertEquals(pkg, open.getStringExtra("package_name"))
        assertEquals("recorder", open.getStringExtra("app_name"))

        val h = Robolectric.buildActivity(AppHistoryActivity::class.java, open).setup().get()
        val midnight = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        assertEquals("recorder", Protect.text(h, R.id.appNameText))
        assertEquals("2", Protect.text(h, R.id.totalRecordsText))
        // Derived at run time because near midnight either row may fall on the previous day.
        assertEquals(listOf(t - 5_000, m + 2_000).count { it >= midnight }.toString(), Protect.text(h, R.id.todayRecordsText))
        assertEquals("刚刚", Protect.text(h, R.id.lastUsedText))
        val rv = laidOut(h.findViewById<RecyclerView>(R.id.historyRecyclerView))
        val shown = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.permissionTypeText) }
        // The background microphone entry is orange; the foreground camera entry uses the blue
        // colour.
        assertEquals(listOf("麦克风" to orange, "相机" to Protect.app.getColor(R.color.glow_tech_blue)), shown.map { it.text.toString() to it.currentTextColor })

        val none = Robolectric.buildActivity(AppHistoryActivity::class.java,
            Intent(Protect.app, AppHistoryActivity::class.java).putExtra("package_name", "com.example.none")).setup().get()
        assertEquals(View.VISIBLE, none.findViewById<View>(R.id.emptyStateLayout).visibility)
        assertEquals(View.GONE, none.findViewById<View>(R.id.historyRecyclerView).visibility)
        assertEquals(listOf("0", "0", "--"), listOf(R.id.totalRecordsText, R.id.todayRecordsText, R.id.lastUsedText).map { Protect.text(none, it) })
    }

    /** Job 11: clearing data in Settings removes every record; the records screen then shows none. */
    @Test
    fun clearDataRemovesEveryRecord() {
        Protect.login(); Protect.membership(true)
        row("com.example.a", DeviceType.MICROPHONE, t - 1_000, true, "LOW")
        row("com.example.b", DeviceType.SMS, t - 2_000, false, "SAFE")
        // Only the MICROPHONE row appears on the microphone screen; the SMS row belongs to
        // communication.
        assertEquals(1, items(records("microphone")).size)
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        Protect.click(s, R.id.clearDataCard)
        assertEquals("清除所有数据", Protect.alertTitle())
        Protect.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Protect.idle()
        assertEquals("所有历史数据已清除", ShadowToast.getTextOfLatestToast())
        // Queried across every DeviceType, so no type keeps rows after the clear.
        assertTrue(UsageHistoryRepository(Protect.app).getTimelineRecords(DeviceType.values().toList()).isEmpty())
        assertTrue(items(records("microphone")).isEmpty())
    }
}
