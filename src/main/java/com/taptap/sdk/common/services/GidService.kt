/*
 * Marker type under which ServiceManager registers and looks up the Gid service.
 */
package com.taptap.sdk.common.services

import com.taptap.sdk.servicemanager.ServiceManager

interface GidService : ServiceManager.Service
