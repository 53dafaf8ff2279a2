package contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContract

/** Контракт, который запускает переданный Intent и возвращает результат как ActivityResult. */
class StartActivityContract: ActivityResultContract<Intent, ActivityResult>() {
    /**
     * The caller's Intent is launched as is; the context is not used.
     */
    override fun createIntent(context: Context, input: Intent): Intent {
        return input // Пробрасываем созданный Intent напрямую
    }

    /**
     * The result code and the possibly null data Intent are wrapped unchanged.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult {
        return ActivityResult(resultCode, intent)
    }

    companion object
}
