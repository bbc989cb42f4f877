/*
 * Public login status, mapped from LoginState by LoginStatusChangeManager.
 */
package com.taptap.sdk.login.api

enum class LoginStatus { LOGGED_IN, LOGGED_OUT }
