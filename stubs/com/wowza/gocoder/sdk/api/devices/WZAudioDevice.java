package com.wowza.gocoder.sdk.api.devices;

/**
 * Stand-in for the Wowza GoCoder SDK's WZAudioDevice: the microphone as a broadcast's audio
 * source. No broadcast runs without the SDK's licence, so it never captures.
 */
public class WZAudioDevice {
}
