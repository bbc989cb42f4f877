/*
 * Marker type under which ServiceManager registers and looks up the OpenLog service.
 */
package com.taptap.sdk.common.services

import com.taptap.sdk.servicemanager.ServiceManager

interface OpenLogService : ServiceManager.Service
