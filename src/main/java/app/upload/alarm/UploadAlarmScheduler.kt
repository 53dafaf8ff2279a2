/*
 * Schedules a one-time wake-up alarm that broadcasts to GetCameraItemsBroadCastReceiver after 15
 * or 30 minutes, depending on battery level. scheduleWithBatteryLevel reads the battery through
 * Util and passes the level to scheduleAlarm. scheduleAlarm builds the broadcast PendingIntent
 * under a fixed request code and keeps it in a field. cancelAlarm cancels only that kept intent,
 * and reschedule runs cancel then schedule. The companion extends LazyValue, with SchedulerFactory
 * as its builder.
 */
package app.upload.alarm

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import app.autobackup.LazyValue
import app.media.Util
import com.selrovik.keystone.android.upload.broadcastreceiver.GetCameraItemsBroadCastReceiver
import com.selrovik.keystone.android.upload.upload.enums.BatteryLevel

class UploadAlarmScheduler(private val context: Context) {
  private val requestCode = 1
  // 电量高于 middle 时15分钟唤醒
  private val activeIntervalMillis = 15 * 60 * 1000L
  // 电量不高于 middle 一律30分钟唤醒
  private val lowBatteryIntervalMillis = 30 * 60 * 1000L

  /**
   * Set by scheduleAlarm and cleared by cancelAlarm; it is null until this instance has scheduled
   * once.
   */
  private var pendingIntent: PendingIntent? = null
  // 根据电量返回毫秒间隔
  private fun intervalForBattery(batteryPct: Int):Long{
    return if (batteryPct > BatteryLevel.MIDDLE.level) activeIntervalMillis else lowBatteryIntervalMillis
  }

  @SuppressLint("UnspecifiedImmutableFlag")
  fun isScheduled(): Boolean {
    val intent = Intent(context, GetCameraItemsBroadCastReceiver::class.java)
    // Android 12 and later require an explicit mutability flag, so FLAG_MUTABLE is added on those
    // versions.
    val p = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
      PendingIntent.getBroadcast(
        context,
        requestCode,
        intent,
        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_NO_CREATE
      )
    }else{
      PendingIntent.getBroadcast(
        context,
        requestCode,
        intent,
        PendingIntent.FLAG_NO_CREATE
      )
    }
    // FLAG_NO_CREATE returns null instead of creating an intent, so a non-null result means a
    // matching broadcast intent for this receiver and request code already exists.
    return p != null
  }
  fun reschedule(){
    cancelAlarm()
    scheduleWithBatteryLevel()
  }
  @SuppressLint("UnspecifiedImmutableFlag")
  fun scheduleAlarm(batteryLevel: Int) {
    val alarmMgr = this.context
      .getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val getCameraItemsBroadCastReceiver = GetCameraItemsBroadCastReceiver::class.java
    val intent = Intent(this.context, getCameraItemsBroadCastReceiver)
    // FLAG_UPDATE_CURRENT reuses the PendingIntent for this request code, so a later call replaces
    // the pending alarm rather than adding a second one.
    this.pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
      PendingIntent.getBroadcast(this.context,
        requestCode,
        intent,
        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }else {
      PendingIntent.getBroadcast(this.context,
        requestCode,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT)
    }
    // Elapsed-realtime timing is unaffected by wall-clock changes, and this alarm variant may fire
    // even while the device is idle.
    alarmMgr.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
      SystemClock.elapsedRealtime() + intervalForBattery(batteryLevel),
      pendingIntent!!)
  }
  // 查看电池电量
  fun scheduleWithBatteryLevel(){
    val batteryLevel = Util.getBatteryStatus(this.context)
    // The second element of the returned pair is used as the battery level.
    scheduleAlarm(batteryLevel.second)
  }
  fun cancelAlarm() {
    val alarmMgr: AlarmManager = this.context
      .getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val pendingIntent = this.pendingIntent
    // Does nothing when this instance has not scheduled, even if isScheduled would find an
    // existing intent.
    if (pendingIntent != null) {
      alarmMgr.cancel(pendingIntent)
      // Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups in isScheduled
      // return null.
      pendingIntent.cancel()
      this.pendingIntent = null
    }
  }

  companion object: LazyValue<UploadAlarmScheduler, Context>(SchedulerFactory)
  /**
   * Each invoke builds a new scheduler for the given context.
   */
  private object SchedulerFactory:(Context)-> UploadAlarmScheduler {
    override fun invoke(context: Context): UploadAlarmScheduler {
      return UploadAlarmScheduler(context)
    }
  }
}
