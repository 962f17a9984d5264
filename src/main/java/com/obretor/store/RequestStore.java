/*
 * Keeps the push client's pending requests in one private SharedPreferences file, one string entry
 * per request, and replays them through a RequestHandler; it also checks for plugin updates and
 * downloads them. Each save method builds a key from a type prefix plus an identifying value, so a
 * later save with the same identity overwrites the earlier one. replaceRequest folds single
 * entries into one "packet_" entry per RequestType, and removeRequest deletes that entry once it
 * is handled. getAllAsJson and restoreAll copy the whole store out and back as a flat JSON object.
 */
package com.obretor.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;

import com.obretor.appease.AppeaseStateRecord;
import com.obretor.log.Logger;
import com.obretor.util.SdkUtils;
import com.obretor.util.TaskRunner;
import com.obretor.push.PluginVersions;
import com.obretor.push.RequestHandler;
import com.obretor.push.PushHelper;
import com.obretor.push.packet.TagRequest;
import com.obretor.push.packet.Packet;
import com.obretor.push.packet.RequestType;
import com.obretor.push.packet.JsonModel;
import com.obretor.push.packet.AddAppList;
import com.obretor.push.packet.AliasRequest;
import com.obretor.push.packet.AddAppRequest;
import com.obretor.push.packet.DeleteAppRequest;
import com.obretor.push.packet.StatRequest;
import com.obretor.push.packet.ClickMessage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestStore {

	/**
	 * Lazily created by getInstance; it exists only to hold the cached prefs handle.
	 */
	private static RequestStore self;

	private RequestStore() {
	}

	public static void register() {
		TaskRunner.execute(new RegisterTask());
	}

	private static synchronized RequestStore getInstance() {
		if (self == null) {
			self = new RequestStore();
		}
		return self;
	}

	/**
	 * Any failure reading the store, including getPrefs returning null when no context is set,
	 * yields "" rather than "{}".
	 */
	public static String getAllAsJson() {
		JSONObject jsonObject = new JSONObject();
		String str = "";
		Map<String, ?> entries;
		try {
			entries = getPrefs().getAll();
		} catch (Exception e) {
			return str;
		}

		for (Map.Entry<String, ?> entry : entries.entrySet()) {
			String key = entry.getKey();

			try {
				// The cast assumes every value is a string, as every writer here stores; any other
				// value fails only its own entry, which is logged and left out.
				jsonObject.putOpt(key, (String) entry.getValue());
			} catch (Exception ex) {
				Logger.logError(ex);
			}
		}

		str = jsonObject.toString();
		return str;
	}

	public static void checkUpdate(boolean force) {
		try {
			boolean needCheck = true;
			Logger.log("update_sdk", "checkUpdate force=" + force);
			long latest = PluginVersions.getLastCheckTime(PushHelper.getContext());
			// A zero timestamp means no check has been saved yet, so the check always runs then.
			if (latest == 0L) {
				Logger.log("update_sdk", "needCheckUpdate latest=null need check");
			} else {
				long now = System.currentTimeMillis();
				// force bypasses only the recency test; a never-checked store runs regardless.
				if (!force && SdkUtils.isCheckedRecently(latest, now)) {
					needCheck = false;
				}
				Logger.log("update_sdk", "needCheckUpdate latest=" + formatTime(latest) + " now=" + formatTime(now) + " needCheck=" + needCheck);
			}
			if (needCheck) {
				Context context = PushHelper.getContext();
				long token = PushHelper.getToken();
				int version = PluginVersions.getPluginVersion(context);

				Map<String, String> params = new HashMap<String, String>();
				params.put("token", String.valueOf(token));
				params.put("version", String.valueOf(version));
				params.put("stat_plugin_version", String.valueOf(Logger.getStatPluginVersion(context)));
				params.put("obretor_so_version", String.valueOf(PluginVersions.getSoVersion(context)));

				String json = SdkUtils.httpRequest("http://update.pushsdk.example:8095/update/check_update.php", params);

				Logger.log("update_sdk", "checkUpdate json=" + json);

				if (!TextUtils.isEmpty(json)) {
					// The check time is saved only for a non-empty reply, so a failed request is
					// retried on the next call.
					PluginVersions.saveLastCheckTime(context);
					JSONObject jsonObject = new JSONObject(json);
					String url = jsonObject.optString("stat_plugin_url");
					String sign = jsonObject.optString("stat_plugin_sign");

					// optInt gives 0 when the field is absent, so no download is tried unless a
					// newer version is actually offered.
					int newVersion = jsonObject.optInt("stat_plugin_version");
					if (newVersion > Logger.getStatPluginVersion(context)) {
						// Each optional component has its own try, so a failed download of one
						// still lets the others be checked.
						try {
							URLConnection con = new URL(url).openConnection();
							byte[] data = SdkUtils.readBytes(con);
							if (verifyMd5(sign, data)) {
								File file = writeFile(getFileName(con, url, "obretor_stat_plugin_vx.jar"), data);
								PluginVersions.saveStatPluginSign(context, sign);
								PluginVersions.saveStatPluginPath(context, file.getAbsolutePath());
								PluginVersions.saveStatPluginVersion(context, newVersion);

								// The new file is only recorded here; the process is scheduled to
								// be killed later, and setAlarm gets the delay from now in
								// milliseconds, not the absolute time.
								long killTs = SdkUtils.nextKillTime(2, 4);
								Logger.log("update_sdk", "download stat plugin succeeded, process will be killed at " + formatTime(killTs));
								SdkUtils.setAlarm(killTs - System.currentTimeMillis(), 0L, "com.obretor.action.KILL_ALARM");
							} else {
								Logger.log("update_sdk", "stat plugin md5 check failed.");
							}
						} catch (Exception e) {
							Logger.logError(e);
						}
					}

					url = jsonObject.optString("obretor_so_url");
					sign = jsonObject.optString("obretor_so_sign");

					newVersion = jsonObject.optInt("obretor_so_version");
					if (newVersion > PluginVersions.getSoVersion(context)) {
						try {
							URLConnection con = new URL(url).openConnection();
							byte[] data = SdkUtils.readBytes(con);
							if (verifyMd5(sign, data)) {
								File file = writeFile(getFileName(con, url, "libixintui.so"), data);
								PluginVersions.saveSoSign(context, sign);
								PluginVersions.saveSoPath(context, file.getAbsolutePath());
								PluginVersions.saveSoVersion(context, newVersion);

								long killTs = SdkUtils.nextKillTime(2, 4);
								Logger.log("update_sdk", "download obretor so succeeded, process will be killed at " + formatTime(killTs));
								SdkUtils.setAlarm(killTs - System.currentTimeMillis(), 0L, "com.obretor.action.KILL_ALARM");
							} else {
								Logger.log("update_sdk", "stat plugin md5 check failed.");
							}
						} catch (Exception e) {
							Logger.logError(e);
						}
					}

					// Unlike the optional components, getInt and getString throw when "version" or
					// "url" is missing, which ends the whole check in the outer catch.
					newVersion = jsonObject.getInt("version");
					Logger.log("update_sdk", "checkUpdate newVersion=" + newVersion + "\tversion=" + version);
					if (newVersion > version) {
						url = jsonObject.getString("url");
						sign = jsonObject.getString("sign");

						URLConnection con = new URL(url).openConnection();
						byte[] data = SdkUtils.readBytes(con);
						if (verifyMd5(sign, data)) {
							File file = writeFile(getFileName(con, url, "obretor_plugin_vx.jar"), data);
							PluginVersions.savePluginSign(context, sign);
							PluginVersions.savePlugin(context, newVersion, file.getAbsolutePath());

							long killTs = SdkUtils.nextKillTime(2, 4);
							Logger.log("update_sdk", "download sdk plugin succeeded, process will be killed at " + formatTime(killTs));
							SdkUtils.setAlarm(killTs - System.currentTimeMillis(), 0L, "com.obretor.action.KILL_ALARM");
						} else {
							Logger.log("update_sdk", "obretor plugin md5 check failed.");
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.logError(e);
		}
	}

	/**
	 * Clears and refills the store in one editor, so a JSON parse error skips commit and leaves
	 * the old entries in place.
	 */
	public static void restoreAll(String json) {
		try {
			SharedPreferences.Editor editor = getPrefs().edit();
			editor.clear();
			JSONObject jsonObject = new JSONObject(json);
			Iterator<String> keys = jsonObject.keys();

			while (keys.hasNext()) {
				String key = keys.next();
				if (key != null) {
					// getString also turns non-string JSON values into their string form before
					// storing.
					String value = jsonObject.getString(key);
					editor.putString(key, value);
				}
			}

			editor.commit();
		} catch (JSONException e) {
			Logger.logError(e);
		}
	}

	// Hands every stored request back to the handler, chosen by its key prefix.
	public static void replayStoredRequests(RequestHandler handler) {
		// Entries are not removed here; they stay until replaceRequest or removeRequest clears
		// them.
		Map<String, ?> entries;
		try {
			entries = getPrefs().getAll();
			if (entries == null) {
				return;
			}

			if (entries.isEmpty()) {
				return;
			}
		} catch (Exception e) {
			Logger.logError(e);
			return;
		}

		for (Map.Entry<String, ?> entry : entries.entrySet()) {
			try {
				String key = entry.getKey();
				String value = (String) entry.getValue();
				// Prefixes are distinct, so the order of tests does not matter; a key matching
				// none is skipped.
				if (key.startsWith("add_app_")) {
					AddAppRequest addAppRequest = new AddAppRequest();
					addAppRequest.fromJson(value);
					handler.addApp(addAppRequest);
				} else if (key.startsWith("delete_app_")) {
					// delete_app_ entries hold the app id as their value, as written by
					// saveDeleteApp.
					int appId = Integer.parseInt(value);
					handler.deleteApp(appId);
				} else if (key.startsWith("add_tag_")) {
					// The tag is recovered from the key, e.g. "add_tag_news" gives "news", while
					// the value holds the formatted short set.
					String tag = key.substring("add_tag_".length());
					handler.addTag(tag, SdkUtils.parseShortSet(value));
				} else if (key.startsWith("delete_tag_")) {
					String tag = key.substring("delete_tag_".length());
					handler.deleteTag(tag, SdkUtils.parseShortSet(value));
				} else if (key.startsWith("click_")) {
					ClickMessage clickRequest = new ClickMessage();
					clickRequest.fromJson(value);
					handler.clickMessage(clickRequest);
				} else if (key.startsWith("stat_")) {
					StatRequest request = new StatRequest();
					request.fromJson(value);
					handler.logStatistics(request);
				} else if (key.startsWith("bind_alias_")) {
					String alias = key.substring("bind_alias_".length());
					handler.bindAlias(alias, value);
				} else if (key.startsWith("unbind_alias_")) {
					String alias = key.substring("unbind_alias_".length());
					handler.unbindAlias(alias, value);
				} else if (key.startsWith("packet_")) {
					// The suffix is a RequestType ordinal, e.g. "packet_3" gives type 3; types
					// with no JsonModel are skipped.
					int type = Integer.parseInt(key.substring("packet_".length()));
					JsonModel model = JsonModel.forType(type);
					if (model != null) {
						model.fromJson(value);
						Packet packet = Packet.create(RequestType.fromOrdinal(type), model);
						handler.sendPacket(packet);
					}
				} else if (key.startsWith("event_")) {
					// Event entries are passed with their full key, prefix included.
					handler.sendEvent(key, value);
				}
			} catch (Exception e) {
				Logger.logError(e);
			}
		}
	}

	private static File writeFile(String fileName, byte[] data) throws IOException {
		// The file goes in the app's private files directory and replaces any earlier file of the
		// same name.
		File file = PushHelper.getContext().getFileStreamPath(fileName);

		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		try {
			out.write(data);
		} finally {
			// Closing in finally releases the stream even when the write fails; the exception
			// still reaches the caller.
			out.close();
		}

		return file;
	}

	public static boolean verifyMd5(String sign, byte[] data) {
		try {
			byte[] signature = Base64.decode(sign, Base64.DEFAULT);
			// The signature carries the expected md5 of the downloaded data.
			String expected = SdkUtils.decodeSignature(signature);
			String actual = Logger.md5(data);
			// Hex case is ignored, and a signature that decodes to null always fails.
			if (expected != null && expected.equalsIgnoreCase(actual)) {
				return true;
			} else {
				Logger.log("update_sdk", "md5 check failed. expected: " + expected + " actual: " + actual);
				return false;
			}
		} catch (Exception e) {
			// Any decode error, such as a sign that is not valid Base64, counts as a failed check.
			return false;
		}


	}

	private static String formatTime(long millis) {
		// Time formats in the default time zone; "%F %T" gives year-month-day followed by
		// hours:minutes:seconds, used only in log lines.
		Time time = new Time();
		time.set(millis);

		return time.format("%F %T");
	}

	// Name from Content-Disposition, else the last URL segment, else the default.
	private static String getFileName(URLConnection conn, String url, String defaultFileName) {
		String fileName = null;
		String disposition = conn.getHeaderField("Content-Disposition");
		if (disposition != null) {
			// Strips whitespace and the markers, so "attachment; filename=a.jar" becomes "a.jar".
			fileName = disposition.replaceAll("\\s|attachment;|filename=", "");
		}
		if (TextUtils.isEmpty(fileName)) {
			// split drops trailing empty strings, so a URL ending in "/" gives the segment before
			// it; only an empty URL falls through to the default.
			String[] segments = url.split("/");
			fileName = segments[segments.length - 1];
		}
		if (TextUtils.isEmpty(fileName)) {
			fileName = defaultFileName;
		}
		return fileName;
	}

	private static SharedPreferences getPrefs() {
		RequestStore requestStore = getInstance();
		// A missing context leaves prefs null, so a later call retries, and callers then fail
		// inside their own catch blocks.
		if (requestStore.prefs == null) {
			Context context = PushHelper.getContext();
			requestStore.prefs = context == null ? null : context.getSharedPreferences("com.obretor.requests", Context.MODE_PRIVATE);
		}

		return requestStore.prefs;
	}

	/**
	 * Keyed by app id, so a newer add for the same app replaces the older one.
	 */
	private static String addAppKey(String appId) {
		return "add_app_" + appId;
	}

	/**
	 * Deletes the single packet entry for the packet's type, as stored by replaceRequest.
	 */
	public static void removeRequest(Packet packet) {
		if (packet == null) {
			return;
		}

		try {
			SharedPreferences.Editor editor = getPrefs().edit();
			String key = packetKey(packet.getType());

			editor.remove(key).commit();
		} catch (Exception e) {
			Logger.logError(e);
		}

	}

	public static void saveAddAppRequest(AddAppRequest request) {
		try {
			SharedPreferences.Editor editor = getPrefs().edit();
			editor.putString(addAppKey("" + request.appId), request.toJsonString()).commit();
		} catch (Exception e) {
			Logger.logError(e);
		}
	}

	private static String deleteAppKey(int appId) {
		return "delete_app_" + appId;
	}

	public static void saveDeleteApp(int appId) {
		try {
			SharedPreferences.Editor editor = getPrefs().edit();
			// The value repeats the id so replay can parse it back without reading the key.
			editor.putString(deleteAppKey(appId), "" + appId).commit();
		} catch (Exception e) {
			Logger.logError(e);
		}
	}

	private static String addTagKey(String tag) {
		return "add_tag_" + tag;
	}

	public static void saveAddTag(String tag, Set<Short> list) {
		String key = addTagKey(tag);
		putShortSet(key, list);
	}

	/**
	 * Shared by add and delete tag saves; only the key prefix differs between them.
	 */
	private static void putShortSet(String key, Set<Short> list) {
		try {
			SharedPreferences.Editor editor = getPrefs().edit();
			editor.putString(key, SdkUtils.formatShortSet(list)).commit();
		} catch (Exception e) {
			Logger.logError(e);
		}
	}

	private static String deleteTagKey(String tag) {
		return "delete_tag_" + tag;
	}

	public static void saveDeleteTag(String tag, Set<Short> list) {
		String key = deleteTagKey(tag);
		putShortSet(key, list);
	}

	private static String bindAliasKey(String alias) {
		return "bind_alias_" + alias;
	}

	public static void saveBindAlias(String alias, String token) {
		String key = bindAliasKey(alias);
		putString(key, token);
	}

	/**
	 * Shared by bind and unbind alias saves; the value is the token passed in.
	 */
	private static void putString(String key, String value) {
		try {
			SharedPreferences.Editor editor = getPrefs().edit();
			editor.putString(key, value).commit();
		} catch (Exception e) {
			Logger.logError(e);
		}
	}

	private static String unbindAliasKey(String alias) {
		return "unbind_alias_" + alias;
	}

	public static void saveUnbindAlias(String alias, String token) {
		String key = unbindAliasKey(alias);
		putString(key, token);
	}

	private static String clickKey(ClickMessage message) {
		// Combining messageId and id keeps separate clicks under separate keys.
		return "click_" + message.messageId + "_" + message.id;
	}

	public static void saveClick(ClickMessage click) {
		try {
			SharedPreferences.Editor editor = getPrefs().edit();
			String key = clickKey(click);
			String value = click.toJsonString();

			editor.putString(key, value).commit();
		} catch (Exception e) {
			Logger.logError(e);
		}
	}

	private static String statKey(StatRequest stat) {
		// Stats with the same id share a key, so only the last one is kept.
		return "stat_" + stat.id;
	}

	public static void saveStat(StatRequest stat) {
		try {
			SharedPreferences.Editor editor = getPrefs().edit();
			String key = statKey(stat);
			String value = stat.toJsonString();

			editor.putString(key, value).commit();
		} catch (Exception e) {
			Logger.logError(e);
		}
	}

	/**
	 * Public because event entries are keyed from a time string; replaceRequest builds the same
	 * key from a state record's timestamp.
	 */
	public static String eventKey(String timeStr) {
		return "event_" + timeStr;
	}

	/**
	 * Unlike the other writers, reports whether commit succeeded, and false on any exception.
	 */
	public static boolean putStringCommit(String key, String value) {
		try {
			return getPrefs().edit().putString(key, value).commit();
		} catch (Exception e) {
			Logger.logError(e);
			return false;
		}
	}

	private static String packetKey(RequestType type) {
		// Keyed by ordinal, so there is at most one stored packet per type, and reordering
		// RequestType would misread stored entries.
		return "packet_" + type.ordinal();
	}

	// Drops the single entries covered by the packet and stores the packet under its type.
	public static void replaceRequest(Packet packet) {
		try {
			SharedPreferences.Editor editor = getPrefs().edit();
			RequestType type = packet.getType();

			// The body's class is chosen by type; a body that does not match its type throws
			// ClassCastException and nothing is committed.
			if (type == RequestType.AddAppRequest) {
				AddAppList list = (AddAppList) packet.getBody();
				Iterator<AddAppRequest> iterator = list.apps.iterator();
				while (iterator.hasNext()) {
					AddAppRequest appRequest = iterator.next();
					editor.remove(addAppKey("" + appRequest.appId));
				}
			} else if (type == RequestType.DeleteAppRequest) {
				DeleteAppRequest deleteAppRequest = (DeleteAppRequest) packet.getBody();
				for (Integer appId : deleteAppRequest.appIds) {
					editor.remove(deleteAppKey(appId));
				}
			} else if (type == RequestType.AddTagRequest) {
				TagRequest tagRequest = (TagRequest) packet.getBody();
				editor.remove(addTagKey(tagRequest.tag + ""));
			} else if (type == RequestType.DeleteTagRequest) {
				TagRequest tagRequest = (TagRequest) packet.getBody();
				editor.remove(deleteTagKey(tagRequest.tag + ""));
			} else if (type == RequestType.BindAliasRequest) {
				AliasRequest aliasRequest = (AliasRequest) packet.getBody();
				editor.remove(bindAliasKey(aliasRequest.alias + ""));
			} else if (type == RequestType.UnbindAliasRequest) {
				AliasRequest aliasRequest = (AliasRequest) packet.getBody();
				editor.remove(unbindAliasKey(aliasRequest.alias + ""));
			} else if (type == RequestType.ClickMessageRequest) {
				ClickMessage click = (ClickMessage) packet.getBody();
				editor.remove(clickKey(click));
			} else if (type == RequestType.LogStatisticsRequest) {
				StatRequest stat = (StatRequest) packet.getBody();
				editor.remove(statKey(stat));
			} else if (type == RequestType.EventStateRequest) {
				AppeaseStateRecord stateRecord = (AppeaseStateRecord) packet.getBody();
				editor.remove(eventKey("" + stateRecord.getTimestamp()));
			}

			// The removals and the packet put commit together in one editor, so the store never
			// holds both the single entries and the packet that covers them.
			editor.putString(packetKey(type), packet.getBody().toJsonString()).commit();
		} catch (Exception e) {
			Logger.logError(e);
		}
	}

	/**
	 * Cached store handle, filled by getPrefs once a context is available.
	 */
	private SharedPreferences prefs;

}
