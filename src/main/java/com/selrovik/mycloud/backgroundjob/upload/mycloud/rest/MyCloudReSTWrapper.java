/*
 * Builds JSON header payloads and issues GET requests to a device's REST API: it finds a file id
 * by parent and name, compares a remote file's name and size with a local one, probes
 * reachability, reads route URLs and the firmware version, and pages through a folder listing to
 * collect files matching camera file names. validateIfSameFile uses createHttpConnection and every
 * other request goes through makeRequest; both set GET, timeouts, an optional bearer token and a
 * correlation header. Socket timeouts surface as an Exception with message "503", and the
 * reachability probes return 0 on any exception.
 */
package com.selrovik.mycloud.backgroundjob.upload.mycloud.rest;

import android.text.TextUtils;
import android.util.Pair;
import android.webkit.URLUtil;

import com.selrovik.mycloud.backgroundjob.model.CameraFile;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.connection.RouteType;
import com.selrovik.mycloud.backgroundjob.utils.Util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class MyCloudReSTWrapper {
	private static final String MYCLOUD_DEVICE_API = "/device/v2/device/";
	private static final String MYCLOUD_FILE_API = "/sdk/v2/files/";
	/**
	 * The two %s slots are filled by String.format in order, with the parent id first and then the
	 * name or the page limit.
	 */
	private static final String MYCLOUD_FILE_SEARCH_API = "/sdk/v2/filesSearch/parentAndName?fields=id&parentID=%s&name=%s";
	private static final String MYCLOUD_FILE_SEARCH_LIMIT_API = "/sdk/v2/filesSearch/parents?fields=image,pageToken,files.name,files.size,files.image&ids=%s&limit=%s";
	/**
	 * Sent as the limit parameter, so one listing page holds at most 1000 entries and larger
	 * folders need pageToken follow-ups.
	 */
	private static final String SEARCH_FILES_LIMIT = "1000";
	private static final String ISO_8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	/**
	 * Timeouts are in milliseconds: 60 s for ordinary requests, while the LAN probe waits 10 s to
	 * read and 5 s to connect.
	 */
	private final int READ_TIME_OUT = 60000;
	private final int CONNECTION_TIME_OUT = 60000;
	
	private final int LAN_READ_TIME_OUT = 10000;
	private final int LAN_CONNECTION_TIME_OUT = 5000;
	
	/**
	 * Matches one regex metacharacter at a time; escapeSpecialRegexChars uses it to put a
	 * backslash before each match.
	 */
	private Pattern SPECIAL_REGEX_CHARS = Pattern.compile("[{}()\\[\\].+*?^$\\\\|]");

	public MyCloudReSTWrapper() {
	}

	/**
	 * Size is written as a bare number and the other values as quoted strings, e.g. name a.jpg,
	 * type image/jpeg, parent p, size 10 give { "name": "a.jpg","mimeType": "image/jpeg",
	 * "parentID": "p","size": 10}.
	 */
	public String getHeaderPayload(String name, String mimetype, String parentID, long size) {
		String payload = "{ \"name\": \"" + name + "\"," + "\"mimeType\": \"" + mimetype + "\", \"parentID\": \""
				+ parentID + "\"," + "\"size\": " + size + "}";
		return payload;
	}

	/**
	 * Dates are taken as seconds since the epoch; a value of zero or less leaves its field out,
	 * and createFolder adds the folder mime type.
	 */
	public String getHeaderPayload(String name, String parentID, long creationDate, long modificationDate,
			boolean createFolder) {
		StringBuilder headerPayload = new StringBuilder();
		headerPayload.append("{ \"name\": \"" + name + "\"");
		headerPayload.append(", \"parentID\": \"" + parentID + "\"");
		// The formatter is only built when at least one timestamp will be written.
		if (creationDate > 0 || modificationDate > 0) {
			try {
				TimeZone tz = TimeZone.getTimeZone("UTC");
				DateFormat df = new SimpleDateFormat(ISO_8601_FORMAT, Locale.US);
				df.setTimeZone(tz);

				if (creationDate > 0) {
					// Seconds are turned into milliseconds before formatting, e.g. 60 becomes
					// 60000 and prints as one minute past the epoch in UTC.
					long timeInMilliSec = 1000 * creationDate;
					headerPayload.append(", \"cTime\": \"" + df.format(timeInMilliSec) + "\"");
				}
				if (modificationDate > 0) {
					long timeInMilliSec = 1000 * modificationDate;
					headerPayload.append(", \"mTime\": \"" + df.format(timeInMilliSec) + "\"");
				}
			} catch (Exception e) {
				Timber.w("cannot convert timestamp to iso 8601 format");
			}
		}
		if (createFolder) {
			headerPayload.append(", \"mimeType\": \"application/x.wd.dir\"");
		}
		headerPayload.append("}");
		return headerPayload.toString();
	}

	/**
	 * Fetches the file's metadata by id and returns true only when name and size match; a non-200
	 * status, an empty body or a missing size raise an exception instead.
	 */
	public boolean validateIfSameFile(long localFileSize, String localFileName, String requestURL, String token,
			String fileID, String corid) throws Exception {

		if (TextUtils.isEmpty(requestURL) || TextUtils.isEmpty(token) || TextUtils.isEmpty(fileID)) {
			Timber.e("requestURL " + TextUtils.isEmpty(requestURL));
			Timber.e("token " + TextUtils.isEmpty(token));
			Timber.e("fileID " + TextUtils.isEmpty(fileID));
			throw new IllegalArgumentException("url, token and file-id cannot be null");
		}

		try {
			URL url = new URL(requestURL + MYCLOUD_FILE_API + fileID);
			URLConnection client = createHttpConnection(url, token, corid);
			client.connect();
			int responseCode;
			if (URLUtil.isHttpsUrl(url.toString())) {
				responseCode = ((HttpsURLConnection) client).getResponseCode();
			} else {
				responseCode = ((HttpURLConnection) client).getResponseCode();
			}
			if (responseCode != HttpURLConnection.HTTP_OK) {
				Timber.d("Response code " + responseCode);
				throw new Exception("Response code " + responseCode);
			}

			String result = getStringFromStream(client.getInputStream());
			if (TextUtils.isEmpty(result)) {
				Timber.d("Response is empty");
				throw new Exception("Response is empty");
			}

			JSONObject jObject = new JSONObject(result);
			String remoteFileName = jObject.optString("name");
			long remoteFileSize = jObject.getLong("size");
			// When the remote size is a multiple of 1024, the local size is rounded up to the next
			// multiple: remote 4096 and local 4000 give mod 928, local becomes 4096 and the sizes
			// match; remote 4100 leaves local at 4000.
			if ((remoteFileSize % 1024) == 0) {
				long mod = localFileSize % 1024;
				if(mod > 0) {
					localFileSize += (1024-mod);
				}
			}
			if (localFileName.equals(remoteFileName) && (localFileSize == remoteFileSize)) {
				Timber.e("Both files are same");
				return true;
			}
		} catch (Exception e) {
			Timber.d("validateIfSameFile network exception " + e.getMessage());
			throw e;
		}
		return false;
	}

	/**
	 * Returns the id found under the parent, or an empty string when the body is empty, has no id,
	 * or an exception is swallowed by the handler below.
	 */
	public String getFileID(String requestURL, String token, String fileName, String parentID, String corid)
			throws Exception {
		if (TextUtils.isEmpty(requestURL) || TextUtils.isEmpty(token) || TextUtils.isEmpty(fileName)
				|| TextUtils.isEmpty(parentID)) {
			Timber.w("requestURL " + requestURL);
			Timber.w("token empty " + TextUtils.isEmpty(token));
			Timber.w("fileName " + fileName);
			Timber.w("parentID " + parentID);
			throw new IllegalArgumentException("url, token, filename and parent id cannot be null");
		}
		try {
			String fileSearchURL = String.format(MYCLOUD_FILE_SEARCH_API, parentID, fileName);
			URL url = new URL(requestURL + fileSearchURL);
			Pair<Integer, String> result = makeRequest(url, token, corid, true);
			int responseCode = result.first;

			// A 503 is thrown with message "503" so the handler below passes it on; the
			// IllegalStateException for other statuses is caught by that same handler, which
			// neither rethrows nor maps it, so those statuses end in an empty string.
			if (responseCode == 503) {
				throw new Exception("503");
			} else if (responseCode != HttpURLConnection.HTTP_OK) {
				Timber.w("fileSearchURL " + fileSearchURL);
				Timber.w("Response code " + responseCode);
				throw new IllegalStateException("Target Folder: " + fileSearchURL + responseCode);
			}

			String stringResponse = result.second;
			if (TextUtils.isEmpty(stringResponse)) {
				Timber.d("Response is empty");
				return "";
			}

			JSONObject jObject = new JSONObject(stringResponse);
			String foundFileID = jObject.optString("id");
			if (foundFileID != null && !TextUtils.isEmpty(foundFileID)) {
				Timber.d("File id " + foundFileID);
				return foundFileID;
			}

		} catch (Exception e) {
			// Connection failures are rethrown as a new ConnectException carrying the same
			// message.
			if (e instanceof ConnectException) {
				throw new ConnectException(e.getMessage());
			}
			String errorMessage = e.getMessage();
			if ("503".equals(errorMessage)) {
				throw e;
			}
			// timeouts are reported as 503
			if (e instanceof SocketTimeoutException) {
				throw new Exception("503");
			}
		}
		return "";
	}

	/**
	 * Returns the HTTP status of a GET on the root item without reading the body, or 0 if any
	 * exception occurs.
	 */
	public int reachabilityTest(String requestURL, String token, String corId) {

		int responseCode;
		if (TextUtils.isEmpty(requestURL) || TextUtils.isEmpty(token)) {
			throw new IllegalArgumentException("url and token cannot be null");
		}

		try {
			URL url = new URL(requestURL + MYCLOUD_FILE_API + "root");
			Pair<Integer, String> result = makeRequest(url, token, corId, false);
			responseCode = result.first;
		} catch (Exception e) {
			Timber.d("reachabilityTest exception " + e.getMessage());
			responseCode = 0;
		}
		return responseCode;
	}
	
	/**
	 * Same probe as reachabilityTest but with the shorter LAN timeouts.
	 */
	public int reachabilityTestInLan(String requestURL, String token, String corId) {

		int responseCode;
		if (TextUtils.isEmpty(requestURL) || TextUtils.isEmpty(token)) {
			throw new IllegalArgumentException("url and token cannot be null");
		}

		try {
			URL url = new URL(requestURL + MYCLOUD_FILE_API + "root");
			Pair<Integer, String> result = makeRequest(url, token, LAN_READ_TIME_OUT, LAN_CONNECTION_TIME_OUT, corId, false);
			responseCode = result.first;
		} catch (Exception e) {
			Timber.d("reachabilityTest exception " + e.getMessage());
			responseCode = 0;
		}
		return responseCode;
	}

	/**
	 * Returns a map with "type", one URL per route name and, when it can be parsed,
	 * "firmwareVersion"; a non-200 status is thrown as IllegalArgumentException whose message is
	 * the status code.
	 */
	public Map<String, String> getRoutes(String deviceServiceUrl, String deviceId, String token, String corId)
			throws Exception {
		if (TextUtils.isEmpty(deviceServiceUrl) || TextUtils.isEmpty(deviceId)) {
			throw new IllegalArgumentException("url and device id cannot be null");
		}

		Map<String, String> dictionary = new HashMap<String, String>();
		URL url = new URL(deviceServiceUrl + MYCLOUD_DEVICE_API + deviceId);
		Pair<Integer, String> result = makeRequest(url, token, corId, true);
		int responseCode = result.first;

		if (responseCode != HttpURLConnection.HTTP_OK) {
			Timber.w("Device service exception " + url.toString() + " : " + responseCode);
			throw new IllegalArgumentException(String.valueOf(responseCode));
		}
		JSONObject jObject = new JSONObject(result.second);
		JSONObject dataObject = jObject.getJSONObject("data");
		String type = dataObject.optString("type");
		dictionary.put("type", type);

		JSONObject networkObject = dataObject.getJSONObject("network");

		String local = networkObject.optString("internalURL");
		String pf = networkObject.optString("portForwardURL");
		String proxy = networkObject.optString("proxyURL");

		dictionary.put(RouteType.LOCAL.getName(), local);
		dictionary.put(RouteType.PF.getName(), pf);
		dictionary.put(RouteType.RELAY.getName(), proxy);

		// this object contain firmware version
		JSONObject firmwareObject = dataObject.optJSONObject("firmware");
		if(firmwareObject != null) {
			String versionString = firmwareObject.optString("wiri");
	        // Greedy groups split the version on dots before a hyphen, e.g. "5.2.0-123" yields
	        // groups 5 and 2 and stores "5.2"; with no match the key is left out.
	        Pattern pattern = Pattern.compile("([^\\-]+)\\.([^\\-]+)\\..*");
	        Matcher matcher = pattern.matcher(versionString);
	        if(matcher.find()) {
	        	String versionNumberString = matcher.group(1) + "." + matcher.group(2);
	        	dictionary.put("firmwareVersion", versionNumberString);
	        }		
		}
		return dictionary;
	}

	/**
	 * Lists the parent's children a page at a time, appends a CameraFile under the camera name
	 * each matching entry belongs to, and recurses while a non-empty pageToken comes back;
	 * outputFiles is changed in place and returned, and parentPageToken must be non-null, with ""
	 * meaning the first page.
	 */
	public Map<String, List<CameraFile>> filesSearch(List<String> cameraFileNamesList,
			Map<String, List<CameraFile>> outputFiles, String requestURL, String token, String corId, String parentID,
			String parentPageToken) throws Exception {
		try {
			String fileSearchURL = String.format(MYCLOUD_FILE_SEARCH_LIMIT_API, parentID, SEARCH_FILES_LIMIT);

			String pageToken = "";
			if (parentPageToken.length() > 0) {
				pageToken = "&pageToken=" + parentPageToken;
			}

			URL url = new URL(requestURL + fileSearchURL + pageToken);
			Pair<Integer, String> result = makeRequest(url, token, corId, true);
			int responseCode = result.first;

			if (responseCode == 503) {
				throw new Exception("503");
			} else if (responseCode == 401) {
				throw new Exception("401");
			} else if (responseCode != HttpURLConnection.HTTP_OK) {
				Timber.w("fileSearchURL " + fileSearchURL);
				Timber.w("Response code " + responseCode);
			}

			String stringResponse = result.second;
			if (TextUtils.isEmpty(stringResponse)) {
				Timber.d("Response is empty");
				return outputFiles;
			}

			JSONObject jObject = new JSONObject(stringResponse);
			if (jObject.has("files")) {
				JSONArray responseFileArray = jObject.getJSONArray("files");
				for (String name : cameraFileNamesList) {
					// Strips the last extension, e.g. "IMG_1.JPG" gives prefix "IMG_1" and
					// extension ".JPG", and the pattern also accepts an infix such as "IMG_1
					// (1).JPG"; a name with no dot keeps itself as prefix and an empty extension.
					String processingFilePrefix = name.replaceAll("\\.[^.]*$", "");
					String cameraFileExtension = name.replace(processingFilePrefix, "");
					Pattern filePattern = Pattern
							.compile(escapeSpecialRegexChars(processingFilePrefix) + "([^.]+)?" + cameraFileExtension);

					for (int i = 0; i < responseFileArray.length(); i++) {
						JSONObject fileItem = responseFileArray.getJSONObject(i);
						String fileName = fileItem.optString("name");
						if (filePattern.matcher(fileName).matches()) {
							CameraFile cameraFile = new CameraFile();
							cameraFile.setName(fileItem.optString("name")).setSize(fileItem.optLong("size"));
							// take the creation time from the image meta data when available
							JSONObject imageMeta = fileItem.optJSONObject("image");
							if (imageMeta != null) {
								String creationTime = imageMeta.optString("date");
								if (!creationTime.isEmpty()) {
									// A date that Util.parseDateTime cannot turn into a Date
									// leaves the creation date unset.
									Date time = Util.parseDateTime(creationTime);
									if (time != null) {
										// need milliseconds here
										cameraFile.setCreationDate(time.getTime());
									}
								}
							}

							// Gets or creates the list for this camera name so matches from every
							// page accumulate under one key.
							List<CameraFile> files = null;
							if (outputFiles.containsKey(name)) {
								files = outputFiles.get(name);
							} else {
								files = new ArrayList<CameraFile>();
							}
							files.add(cameraFile);
							outputFiles.put(name, files);
						}
					}
				}
			}
			if (jObject.has("pageToken")) {
				String pageTokenResponse = jObject.optString("pageToken");
				if (!pageTokenResponse.isEmpty()) {
					// Each further page adds a level of recursion.
					return filesSearch(cameraFileNamesList, outputFiles, requestURL, token, corId, parentID,
							pageTokenResponse);
				}
			}
		} catch (Exception e) {
			Timber.d("network exception " + e.getMessage());
			if (e instanceof ConnectException) {
				throw new ConnectException(e.getMessage());
			}
			if (e instanceof SocketTimeoutException) {
				throw new Exception("503");
			}
			throw e;
		}
		return outputFiles;
	}

	/**
	 * Uses the default 60 s read and connect timeouts.
	 */
	private Pair<Integer, String> makeRequest(URL url, String token, String corid, boolean isReturnContent) throws Exception {
		return makeRequest(url, token, READ_TIME_OUT, CONNECTION_TIME_OUT, corid, isReturnContent);
	}
	
	/**
	 * Returns the status and, only for a 200 with isReturnContent set, the body; otherwise the
	 * body is null.
	 */
	private Pair<Integer, String> makeRequest(URL url, String token, int readTimeOut, int connectionTimeOut, String corid, boolean isReturnContent)
			throws Exception {

		URLConnection client = url.openConnection();
		client.setReadTimeout(readTimeOut);
		client.setConnectTimeout(connectionTimeOut);
		if (URLUtil.isHttpsUrl(url.toString())) {
			((HttpsURLConnection) client).setRequestMethod("GET");
		} else {
			((HttpURLConnection) client).setRequestMethod("GET");
		}

		if (!TextUtils.isEmpty(token)) {
			client.setRequestProperty("Authorization", "Bearer " + token);
		}

		client.setRequestProperty("X-Correlation-ID", corid);
		client.setDoInput(true);

		client.connect();
		int responseCode;
		if (URLUtil.isHttpsUrl(url.toString())) {
			responseCode = ((HttpsURLConnection) client).getResponseCode();
		} else {
			responseCode = ((HttpURLConnection) client).getResponseCode();
		}

		String result = null;
		if (responseCode == HttpURLConnection.HTTP_OK && isReturnContent) {
			result = getStringFromStream(client.getInputStream());
		}
		return new Pair<>(responseCode, result);
	}

	/**
	 * Configures the connection like makeRequest but does not connect, leaving connect and reading
	 * to the caller.
	 */
	private URLConnection createHttpConnection(URL url, String token, String corid) throws Exception {

		URLConnection client = url.openConnection();
		client.setReadTimeout(READ_TIME_OUT);
		client.setConnectTimeout(CONNECTION_TIME_OUT);
		if (URLUtil.isHttpsUrl(url.toString())) {
			((HttpsURLConnection) client).setRequestMethod("GET");
		} else {
			((HttpURLConnection) client).setRequestMethod("GET");
		}

		if (!TextUtils.isEmpty(token)) {
			client.setRequestProperty("Authorization", "Bearer " + token);
		}

		client.setRequestProperty("X-Correlation-ID", corid);
		client.setDoInput(true);

		return client;
	}

	private String escapeSpecialRegexChars(String str) {
		// $0 is the whole match and the doubled backslash writes a literal one, so "a(1)" becomes
		// "a\(1\)".
		return SPECIAL_REGEX_CHARS.matcher(str).replaceAll("\\\\$0");
	}

	/**
	 * Lines are joined without separators, and a read failure logs and returns an empty string
	 * because the result is only assigned after the loop finishes.
	 */
	private String getStringFromStream(InputStream inputStream) {
		String result = "";
		try {
			BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder responseStrBuilder = new StringBuilder();

			String inputStr;
			while ((inputStr = streamReader.readLine()) != null)
				responseStrBuilder.append(inputStr);

			result = responseStrBuilder.toString();
		} catch (Exception e) {
			Timber.d("reachabilityTest exception " + e.getMessage());
		}

		return result;
	}
}
