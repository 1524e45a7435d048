package com.Renrivo.android.chayns.api;

/**
 * Resource IDs used by this library.
 */
public final class R {

	private R() {

	}

	public static final class string {

		/** Resource ID of the API version string. */
		public static final int api_version = 2131755200;

		/** The (production) URL of the chayns API. */
		public static final int chayns_api_URL = 2131755262;

		/** The debug URL of the chayns API. */
		public static final int chayns_api_URL_DEBUG = 2131755263;

		/** Resource ID of the first site ID string. */
		public static final int com_renrivo_android_chayns_api_SITEID1 = 2131755274;

		/** Resource ID of the second site ID string. */
		public static final int com_renrivo_android_chayns_api_SITEID2 = 2131755275;

		/** Resource ID of the meta-data name declaring the API version to use. */
		public static final int meta_data_API_VERSION = 2131755447;

		/** Resource ID of the meta-data name declaring the location ID to use. */
		public static final int meta_data_LOCATIONID = 2131755448;
	}
}
