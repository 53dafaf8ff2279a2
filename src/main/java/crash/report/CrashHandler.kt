/*
 * Installs a process-wide uncaught-exception handler that records qualifying crashes and then
 * hands each exception to the previously installed handler. enable() is the entry point. When
 * p_2.j() is true, it first uploads saved crash report files. It then installs the handler once,
 * and the static instance blocks a second installation. The upload keeps the files whose
 * InstrumentData passes f(), orders them with ReportComparator and sends up to five under
 * crash_reports.
 */
package crash.report

import android.util.Log
import com.facebook.GraphRequest
import com.facebook.internal.instrument.InstrumentData
import com.facebook.p_2
import instrument.ErrorAnalyzer
import instrument.ReportUtils
import org.json.JSONArray
import org.json.JSONException
import sdk.SdkUtils

class CrashHandler private constructor(
  private val previousHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {
  override fun uncaughtException(t: Thread, e: Throwable) {
    if (ReportUtils.shouldReport(e)) {
      ErrorAnalyzer.analyze(e)
      InstrumentData.a_2
        .b(e, InstrumentData.Type.CrashReport)
        .g()
    }

    // If no handler existed before, the exception is not passed anywhere else.
    if (previousHandler != null) {
      previousHandler?.uncaughtException(t, e)
    }
  }

  private class ReportComparator : Comparator<InstrumentData> {
    override fun compare(o1: InstrumentData, o2: InstrumentData): Int {
      return o1.b(o2)
    }
  }

  companion object {
    private var instance: CrashHandler? = null
    private val TAG: String? = CrashHandler::class.java.canonicalName

    private fun sendCrashReports() {
      if (SdkUtils.isReportingRestricted()) {
        return
      }

      var instrumentDataList : List<InstrumentData> = ReportUtils.listReportFiles().map {
        file -> InstrumentData.a_2.d(file)
      }

      instrumentDataList = instrumentDataList.filter {
        report -> report.f()
      }

      // Sort the reports
      val sortedList = instrumentDataList.sortedWith(
        ReportComparator()
      )

      val jsonArray = JSONArray()

      // Send at most maxReportsToSend reports
      val maxReportsToSend = 5
      // With 8 reports, min(8, 5) gives indices 0 to 4; with 3 reports, all three are sent.
      val toReport = 0 until Math.min(sortedList.size, maxReportsToSend)

      for (i in toReport) {
        jsonArray.put(sortedList[i])
      }

      ReportUtils.sendReports("crash_reports", jsonArray, GraphRequest.b_2 {
          response ->
        try {
          // Only a null b() together with a JSON body whose success is true leads to a() on every
          // sorted report; a missing success key throws JSONException, which is ignored.
          if (response.b() == null) {
            val jsonObject = response.d()

            if (jsonObject != null) {
              if (jsonObject.getBoolean("success")) {
                for (report in sortedList) {
                  report.a()
                }
              }
            }
          }
        } catch (e: JSONException) {
          // swallow
        }
      }
      )
    }

    @Synchronized
    fun enable() {
      if (p_2.j()) {
        sendCrashReports()
      }

      if (instance != null) {
        Log.w(TAG, "Already enabled!")
        return
      }

      // The existing default is captured before replacement so that the new handler can forward to
      // it.
      val prevHandler = Thread.getDefaultUncaughtExceptionHandler()

      instance = CrashHandler(prevHandler)
      Thread.setDefaultUncaughtExceptionHandler(instance)
    }
  }
}
