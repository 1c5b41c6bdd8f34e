/*
 * Holds an app version string together with a device push token.
 */
package com.velbelia.conference.leanin.payloads

class DeviceRequest(val version: String, val pushToken: String)
