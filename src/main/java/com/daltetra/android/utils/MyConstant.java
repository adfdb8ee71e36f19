/*
 * Shared constants: broadcast action names, paging limits, list tags, picture size, request codes
 * and notification type codes.
 */
package com.daltetra.android.utils;

public class MyConstant {

	public static final String BROADCAST_REFRESH = "daltetra.refresh";
	public static final String BROADCAST_CLOSE = "daltetra.close";
	public static final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=";
	public static final int LIMIT_MAX = Integer.MAX_VALUE;

	public static final int LOAD_LIMIT = 15;

	/**
	 * The same numbers the sighting pager uses as page positions for the today, yesterday and
	 * earlier lists.
	 */
	public static final int TAG_TODAY = 0;
	public static final int TAG_YESTERDAY = 1;
	public static final int TAG_EARLIER = 2;
	public static final int TAG_FAVORITES = 3;

	// Maximum picture size in pixels
	public static final int MAX_PICTURE_SIZE = 640;

	/**
	 * Request codes, kept distinct so result callbacks can tell the requests apart.
	 */
	public static final int PERMISSIONS_REQUEST_LOCATION = 0;
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9001;
	public static final int REQUEST_CODE_ASK_PERMISSIONS = 123;

	public static final int NOTIFICATION_COMMENT_LIKE = 0;
	public static final int NOTIFICATION_SIGHTING = 2;
	public static final int NOTIFICATION_FAVORITE = 3;
	public static final int NOTIFICATION_MESSAGE = 4;
	
}
