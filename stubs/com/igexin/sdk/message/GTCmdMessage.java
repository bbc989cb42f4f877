// Stand-in for the GeTui push SDK's GTCmdMessage: a plain message class.
package com.igexin.sdk.message;

/**
 * This class is empty, unlike GeTui's GTCmdMessage, which carries the command result, for example
 * through getAction().
 */
public class GTCmdMessage {
}
