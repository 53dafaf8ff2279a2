/*
 * Builds an upload strategy with StrategyFactory from the context, item and REST wrapper, then
 * asks it either to upgrade or to upload the item, passing the EligibilityCheck callback through.
 * Each call logs the item's file URI first and creates a new strategy.
 */
package app.autobackup

import android.content.Context

import com.selrovik.keystone.android.upload.model.UploadItem

import logging.Logger
import xi.StrategyFactory
import sdk.rest.RestSdkWrapper

object UploadActions {

    fun upgradeFile(
        context: Context,
        restWrapper: RestSdkWrapper,
        params: UploadItem,
        callback: EligibilityCheck
    ) {
        Logger.debug("Upgrading file ${params.fileUri}")

        val uploadStrategy = StrategyFactory.create(context, params, restWrapper)
        uploadStrategy.upgrade(context, callback)
    }

    fun uploadFile(
        context: Context,
        restWrapper: RestSdkWrapper,
        params: UploadItem,
        callback: EligibilityCheck,
    ) {
        Logger.debug("Uploading file ${params.fileUri}")

        val uploadStrategy = StrategyFactory.create(context, params, restWrapper)
        uploadStrategy.upload(context, callback)
    }
}
