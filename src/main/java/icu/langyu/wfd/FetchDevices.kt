/*
 * Returns the account's device list by handing the account straight to AccountApi.devices.
 */
package icu.langyu.wfd

import org.json.JSONObject

internal suspend fun fetchDevices(api: AccountApi, account: String): JSONObject =
    api.devices(account)
