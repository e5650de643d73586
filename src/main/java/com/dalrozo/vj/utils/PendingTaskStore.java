/*
 * Both values live in the private "vj_pending" preferences, under "userId" and a "pending" string
 * set. The static userId stays null until init runs, and init reuses a stored id, so a device or
 * random id is picked only while none is stored. The pending set is filled by
 * AppChangeBrocastreceiver when an install ends a task that has no countdown.
 */
package com.dalrozo.vj.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The user id, and the packages whose task finished on install and waits for the server.
 */
public class PendingTaskStore {

	public static String userId;

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences("vj_pending", Context.MODE_PRIVATE);
	}

	/** The stored id, else the device id, else a random one; stored once made. */
	public static void init(Context context) {
		String id = prefs(context).getString("userId", null);
		if (id == null || id.length() == 0) {
			if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
				try {
					// A throw or a null result both fall through to a random UUID.
					id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				} catch (Exception e) {
					Logger.error("devuser", "device id: " + e);
				}
			}
			if (id == null || id.length() == 0) {
				id = UUID.randomUUID().toString();
			}
			prefs(context).edit().putString("userId", id).apply();
		}
		userId = id;
	}

	/** A new copy of the stored packages. */
	public static ArrayList<String> getPendingPackages(Context context) {
		return new ArrayList<String>(prefs(context).getStringSet("pending", new HashSet<String>()));
	}

	public static synchronized void addPendingPackage(Context context, String packageName) {
		Set<String> set = new HashSet<String>(getPendingPackages(context));
		// Reading a copy, adding and writing back happen as one step under the class lock, so two
		// concurrent adds cannot lose one another; a null or duplicate name writes nothing.
		if (packageName != null && set.add(packageName)) {
			prefs(context).edit().putStringSet("pending", set).apply();
		}
	}

	public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
