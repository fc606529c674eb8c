/*
 * Three network connection kinds: Wi-Fi, mobile, or unknown.
 */
package com.mz.jix;

public enum ConnectionType
{
	kWiFi,
	kMobile,
	kUnknown
}
