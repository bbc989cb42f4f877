/*
 * Turns a compliance result into one JSON string, with extra as a nested object, then logs it and
 * passes it to the engine bridge callback.
 */
package com.taptap.sdk.compliance.internal.enginebridge

import com.taptap.sdk.compliance.TapTapComplianceCallback
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.logInfo

import org.json.JSONObject

internal class RegisterComplianceCallback(private val callback: EngineBridgeCallback) :
    TapTapComplianceCallback {
    override fun onComplianceResult(code: Int, extra: Map<String, Any>?) {
        val extras = extra?.let { items ->
            JSONObject().also { obj ->
                items.forEach { (key, value) -> obj.put(key, value) }
            }
        }
        val res = JSONObject().apply {
            put("code", code)
            // A null extra leaves extras null, and put with a null value removes the key, so the
            // string then holds only code.
            put("extras", extras)
        }.toString()
        logInfo("engine bridge callback: result=$res")
        callback.onResult(res)
    }

}
