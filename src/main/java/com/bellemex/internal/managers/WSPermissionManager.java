/*
 * Checks at construction time whether the app holds groups of Android permissions and caches one
 * result per PermissionCategory. Each category maps to a private enum whose constant names are
 * Android permission names. checkPermission marks the category granted only when every one of
 * those permissions is granted. Results are never refreshed, so a permission granted later is seen
 * only by a new instance.
 */
package com.bellemex.internal.managers;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.EnumMap;

public class WSPermissionManager {


	private static WSPermissionManager self;
	private EnumMap<PermissionCategory, Boolean> permissionMap;
	private Context permissionContext;

	public WSPermissionManager(Context context) {
		permissionMap = new EnumMap<PermissionCategory, Boolean>(PermissionCategory.class);
		permissionContext = context;
		initializePermissionManager();
	}

	private void initializePermissionManager() {
		for (PermissionCategory categoryPermission : PermissionCategory.values()) {
			processPermissionCategory(categoryPermission);
		}
	}

	private void processPermissionCategory(PermissionCategory category) {
		// Every PermissionCategory value has a case, so the constructor fills the map for all of
		// them.
		switch (category) {
		case ESSENTIAL:
			permissionMap.put(category, checkPermission(EssentialPermission.class));
			break;
		case STORAGE:
			permissionMap.put(category, checkPermission(StoragePermission.class));
			break;
		case GPS:
			permissionMap.put(category, checkPermission(GPSPermission.class));
			break;
		case CALENDAR:
			permissionMap.put(category, checkPermission(CalendarPermission.class));
			break;
		case WIFI:
			permissionMap.put(category, checkPermission(WIFIPermission.class));
			break;
		case NVA:
			permissionMap.put(category, checkPermission(NVAPermission.class));
			break;
		}
	}

	// True only if every permission named by the enum's constants is granted
	private <T extends Enum<T>> Boolean checkPermission(Class<T> enumData) {
		boolean perfromPermission = true;
		T[] enumContants = enumData.getEnumConstants();
		for (Enum<T> enumVal : enumContants)
			perfromPermission = perfromPermission
					&& permissionContext.getPackageManager().checkPermission(
							"android.permission." + enumVal.toString(),
							permissionContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		return perfromPermission;
	}

	public boolean isPermissionGranted(PermissionCategory permissionCategory) {
		// A category with no entry reports false.
		if (permissionMap.containsKey(permissionCategory)) {
			return permissionMap.get(permissionCategory);
		}
		return false;
	}

	public boolean isAllRequiredPermissionsGranted() {
		// Unboxes the cached values, which the constructor stored for every category; STORAGE,
		// CALENDAR and NVA play no part in this result.
		return permissionMap.get(PermissionCategory.ESSENTIAL)
				&& permissionMap.get(PermissionCategory.GPS)
				&& permissionMap.get(PermissionCategory.WIFI);
	}

	/**
	 * Constant names are placed verbatim after the "android.permission." prefix, so renaming one
	 * changes which permission is checked.
	 */
	private enum StoragePermission {
		WRITE_EXTERNAL_STORAGE
	}

	private enum EssentialPermission {
		INTERNET, READ_PHONE_STATE
	}

	private enum GPSPermission {
		ACCESS_NETWORK_STATE, ACCESS_FINE_LOCATION
	}

	private enum CalendarPermission {
		WRITE_CALENDAR, READ_CALENDAR
	}

	private enum WIFIPermission {
		ACCESS_WIFI_STATE
	}

	private enum NVAPermission {
		RECORD_AUDIO
	}

	public enum PermissionCategory {
		ESSENTIAL, STORAGE, GPS, CALENDAR, WIFI, NVA
	}

}
