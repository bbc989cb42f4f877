// Stand-in for the GeTui push SDK's GTTransmitMessage: a plain message class.
package com.igexin.sdk.message;

/**
 * This class is empty, unlike GeTui's GTTransmitMessage, which carries the pushed data, for
 * example through getPayload().
 */
public class GTTransmitMessage {
}
