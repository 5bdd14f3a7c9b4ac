package com.mivorio.dev641680.app723642;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * What the device can do right now for the audio cache.
 */
final class DeviceStatus {
	private DeviceStatus() {
	}

	static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** True when a network interface other than loopback is up. */
	static boolean isNetworkAvailable() {
		try {
			for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Up only means the link is active; it says nothing about reaching a server.
				if (network.isUp() && !network.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// A failure to list the interfaces counts as no network.
			e.printStackTrace();
		}
		return false;
	}
}
