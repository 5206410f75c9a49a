package com.zallavio.geoking;

public final class Manifest {

	public static final class permission {
	    private static final String BASE_PKG = "com.zallavio.geoking.";
	    /**
	     * Resolves to "com.zallavio.geoking.permission.C2D_MESSAGE"; the prefix is shared so the
	     * package name is written once.
	     */
	    public static final String C2D_MESSAGE = BASE_PKG+"permission.C2D_MESSAGE";
	}

}
