/*
 * Implements OpenLogService with an empty body, so it relies entirely on the interface's default
 * members.
 */
package com.taptap.sdk.openlog.internal

import com.taptap.sdk.common.services.OpenLogService

class OpenLogServiceImpl : OpenLogService
