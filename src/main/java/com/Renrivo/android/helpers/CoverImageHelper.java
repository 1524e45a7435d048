/*
 * Keeps per-title timestamps for a title's cover image, video and second-layer image, and deletes
 * the matching cached files. Each kind is one preference holding a JSON map from title id to
 * timestamp. Readers parse the whole map, and writers read it, change it and write it back, so
 * there is no separate per-title entry.
 */
package com.Renrivo.android.helpers;

import android.text.TextUtils;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class CoverImageHelper {
	public static int getTitleImageTimestamp(int titleId) {
		return getTitleTimestamp(titleId, "PREFERENCES_TAPP_TITLE_IMAGE_TIMESTAMPS");
	}

	public static int getTitleVideoTimestamp(int titleId) {
		return getTitleTimestamp(titleId, "PREFERENCES_TAPP_TITLE_VIDEO_TIMESTAMPS");
	}

	public static int getTitleSecondLayerTimestamp(int titleId) {
		return getTitleTimestamp(titleId, "PREFERENCES_TAPP_SECOND_LAYER_IMAGE_TIMESTAMPS");
	}

	/**
	 * Returns -1 when the preference is empty or unset. It also returns -1 when the map has no
	 * entry for the title, since unboxing the missing value throws the caught
	 * NullPointerException.
	 */
	private static int getTitleTimestamp(int titleId, String timestampsType) {

		String titleTimestamps = Preferences.getPreference(SlitteApp.getAppContext(), timestampsType, null);
		if (!TextUtils.isEmpty(titleTimestamps)) {
			HashMap<Integer, Integer> timestamps;
			Gson gson = new Gson();

			Type type = new TypeToken<HashMap<Integer, Integer>>() {
			}.getType();
			// Gson writes the integer keys as JSON strings, e.g. {"7":100], and the TypeToken
			// turns them back into Integer keys.
			timestamps = gson.fromJson(titleTimestamps, type);

			try {
				return timestamps.get(titleId);
			} catch (NullPointerException npe) {
				// no timestamp stored for this title
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	public static void setTitleImageTimestamp(int titleId, int timestamp, boolean shouldRemoveOnly) {

		setTitleTimestamp(titleId, timestamp, shouldRemoveOnly, "PREFERENCES_TAPP_TITLE_IMAGE_TIMESTAMPS");
	}

	public static void setTitleVideoTimestamp(int titleId, int timestamp, boolean shouldRemoveOnly) {

		setTitleTimestamp(titleId, timestamp, shouldRemoveOnly, "PREFERENCES_TAPP_TITLE_VIDEO_TIMESTAMPS");
	}

	public static void setTitleSecondLayerTimestamp(int titleId, int timestamp, boolean shouldRemoveOnly) {

		setTitleTimestamp(titleId, timestamp, shouldRemoveOnly, "PREFERENCES_TAPP_SECOND_LAYER_IMAGE_TIMESTAMPS");
	}

	/**
	 * Any existing entry for the title is removed first, then re-added unless shouldRemoveOnly is
	 * set. With {"7":100} stored, (7, 200, false) stores {"7":200}, while (7, 200, true) stores {}
	 * and ignores the timestamp argument.
	 */
	private static void setTitleTimestamp(int titleId, int timestamp, boolean shouldRemoveOnly, String timestampsType) {

		HashMap<Integer, Integer> timestamps;
		Gson gson = new Gson();

		String titleTimestamps = Preferences.getPreference(SlitteApp.getAppContext(), timestampsType, null);

		if (!TextUtils.isEmpty(titleTimestamps)) {

			Type type = new TypeToken<HashMap<Integer, Integer>>() {
			}.getType();
			timestamps = gson.fromJson(titleTimestamps, type);
			timestamps.remove(titleId);
		} else
			timestamps = new HashMap<>();

		if (!shouldRemoveOnly)
			timestamps.put(titleId, timestamp);

		// The whole map is written back, even when it ends up empty.
		Preferences.setPreference(SlitteApp.getAppContext(), timestampsType, gson.toJson(timestamps));
	}

	/**
	 * Every title uses these same file names; the title id is passed to FileManager.getImagePath
	 * along with them.
	 */
	private static final String BACKGROUND_IMAGE_FILENAME = "background_image.png";
	private static final String BACKGROUND_VIDEO_FILENAME = "background_title_video.mp4";
	private static final String BACKGROUND_TEMP_VIDEO_FILENAME = "background_title_video_temp.mp4";
	private static final String BACKGROUND_SECOND_LAYER_FILENAME = "background_second_layer.png";

	public static void deleteTitleImageFile(int titleId) {

		deleteTitleFile(titleId, BACKGROUND_IMAGE_FILENAME);
	}

	public static void deleteTitleVideoFile(int titleId) {

		// The temporary video file is removed along with the final one.
		deleteTitleFile(titleId, BACKGROUND_VIDEO_FILENAME);
		deleteTitleFile(titleId, BACKGROUND_TEMP_VIDEO_FILENAME);
	}

	public static void deleteTitleSecondLayerFile(int titleId) {

		deleteTitleFile(titleId, BACKGROUND_SECOND_LAYER_FILENAME);
	}

	private static void deleteTitleFile(int titleId, String filename) {

		FileManager.deleteFile(FileManager.getImagePath(SlitteApp.getAppContext(),
				FileManager.eImageTypes.TappCover, filename, String.valueOf(titleId)));
	}
}
