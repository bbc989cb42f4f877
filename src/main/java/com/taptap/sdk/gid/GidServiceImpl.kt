/*
 * Gid implementation that has no members beyond its marker interface.
 */
package com.taptap.sdk.gid

import com.taptap.sdk.common.services.GidService

class GidServiceImpl : GidService
