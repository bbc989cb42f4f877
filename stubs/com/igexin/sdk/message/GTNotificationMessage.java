// Stand-in for the GeTui push SDK's GTNotificationMessage: a plain message class.
package com.igexin.sdk.message;

/**
 * This class is empty, unlike GeTui's GTNotificationMessage, which carries the notification, for
 * example through getTitle() and getContent().
 */
public class GTNotificationMessage {
}
