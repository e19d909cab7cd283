/*
 * Stand-in for the store app's backend server, which can't be had: a small working replacement.
 * An HTTP server on 127.0.0.1 that answers the paths of net/ConectionURL under /Forrest_H and
 * serves the images under /album. Its data lives in memory, seeded from the JSON files in
 * stubs/backend/data; every reply is computed from that data and the request. Each *Api class
 * beside it registers the endpoints of one part of the app.
 */
package backend;

import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.utils.DESHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import fi.iki.elonen.NanoHTTPD;

public class Backend extends NanoHTTPD {

	/** One endpoint: computes the reply to a call. */
	public interface Endpoint {
		Object handle(Call call) throws Exception;
	}

	/** A refusal: the reply is {"state": state}. */
	public static class Refused extends Exception {
		final String state;

		public Refused(String state) {
			super(state);
			this.state = state;
		}
	}

	/** The form fields and uploaded files of one request. */
	public class Call {
		public final Map<String, String> params;
		public final Map<String, byte[]> files;

		Call(Map<String, String> params, Map<String, byte[]> files) {
			this.params = params;
			this.files = files;
		}

		/** A field, or "" when absent. */
		public String get(String name) {
			String value = params.get(name);
			return value == null ? "" : value;
		}

		public int getInt(String name, int defaultValue) {
			try {
				return Integer.parseInt(get(name).trim());
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}

		/** A DES field, decrypted; refused with state 0 when it does not decrypt. */
		public String des(String name) throws Refused {
			return decrypt(get(name));
		}

		/** Refuses (state 0) a call whose "str" is not the app's check key. */
		public void checkKey() throws Refused {
			if (!BaseActivity.CHECKKEY.equals(get("str"))) {
				throw new Refused("0");
			}
		}

		/** One page of a list: "rows" items a page (5 when absent), "page" from 1. */
		public JSONArray page(List<?> all) {
			int rows = Math.max(1, getInt("rows", 5));
			int from = (Math.max(1, getInt("page", 1)) - 1) * rows;
			JSONArray page = new JSONArray();
			for (int i = from; i < Math.min(all.size(), from + rows); i++) {
				page.put(all.get(i));
			}
			return page;
		}

		/** The reply of a paged list: total and the DES of the page's rows, or -1 when the page is empty. */
		public JSONObject pageReply(List<?> all) throws JSONException {
			JSONArray rows = page(all);
			if (rows.length() == 0) {
				return state("-1");
			}
			return state("1").put("total", all.size()).put("rows", encrypt(rows.toString()));
		}

		/** The store that the encrypted id in the field names; refused (state 0) when there is none. */
		public JSONObject store(String field) throws Refused {
			JSONObject store = storeById(des(field));
			if (store == null) {
				throw new Refused("0");
			}
			return store;
		}
	}

	private static Backend running;

	private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
	/** Image files served under /album, by their path below it. */
	public final Map<String, byte[]> album = new ConcurrentHashMap<String, byte[]>();
	/** What the server would have sent elsewhere (SMS and the like). */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Paths (as the endpoints are named) whose replies a test breaks until the next reset: the
	 * text is sent instead of the endpoint's reply, or HTTP 500 (a failed request) when it is empty.
	 */
	public final Map<String, String> broken = new ConcurrentHashMap<String, String>();
	/** The data, seeded by reset(). */
	public JSONObject data;
	private final File dataDir;

	public Backend(int port, File dataDir) throws IOException {
		super("127.0.0.1", port);
		this.dataDir = dataDir;
		AppApi.register(this);
		// account and payment
		AccountApi.register(this);

		// store
		StoreApi.register(this);

		// ads
		AdApi.register(this);

		// queue and orders
		QueueApi.register(this);

		// money
		MoneyApi.register(this);
		ViolationApi.register(this);

		// home, log-in and start
		HomeApi.register(this);

		// home tabs and push messages
		PushApi.register(this);

		reset();
	}

	/** Starts the server once (on a free port) and returns it. */
	public static synchronized Backend running() throws IOException {
		if (running == null) {
			Backend backend = new Backend(0, new File("stubs/backend/data"));
			backend.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
			running = backend;
		}
		return running;
	}

	/** host:port of the running server. */
	public String address() {
		return "127.0.0.1:" + getListeningPort();
	}

	/** Seeds the data again from the data files and forgets the uploads and the log. */
	public synchronized void reset() throws IOException {
		JSONObject seeded = new JSONObject();
		File[] files = dataDir.listFiles();
		if (files == null) {
			throw new IOException("no data in " + dataDir);
		}
		try {
			for (File file : files) {
				if (file.getName().endsWith(".json")) {
					JSONObject part = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
					for (Iterator<String> keys = part.keys(); keys.hasNext();) {
						String key = keys.next();
						seeded.put(key, part.get(key));
					}
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		data = seeded;
		album.clear();
		log.clear();
		broken.clear();
	}

	public void on(String path, Endpoint endpoint) {
		endpoints.put(path, endpoint);
	}

	public static String encrypt(String text) {
		return DESHelper.getInstense().encrypt(text);
	}

	public static String decrypt(String text) throws Refused {
		try {
			return DESHelper.getInstense().decrypt(text);
		} catch (UnsupportedEncodingException e) {
			throw new Refused("0");
		}
	}

	public static JSONObject state(String state) {
		JSONObject reply = new JSONObject();
		try {
			reply.put("state", state);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return reply;
	}

	/** The array under a key of the data, made when missing. */
	public JSONArray list(String key) {
		JSONArray array = data.optJSONArray(key);
		if (array == null) {
			array = new JSONArray();
			try {
				data.put(key, array);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return array;
	}

	/** The first object of an array of the data whose field has the value, or null. */
	public JSONObject find(String key, String field, String value) {
		JSONArray array = list(key);
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item.optString(field).equals(value)) {
				return item;
			}
		}
		return null;
	}

	public JSONObject storeById(String id) {
		return find("stores", "id", id);
	}

	public JSONObject storeByPhone(String phone) {
		return find("stores", "phone", phone);
	}

	/** The objects of an array of the data that belong to a store ("storeId"). */
	public List<JSONObject> ofStore(String key, String storeId) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		JSONArray array = list(key);
		for (int i = 0; i < array.length(); i++) {
			if (array.optJSONObject(i).optString("storeId").equals(storeId)) {
				result.add(array.optJSONObject(i));
			}
		}
		return result;
	}

	/** Sorts a list newest first by a time field (times as sortable text). */
	public static void newestFirst(List<JSONObject> list, final String timeField) {
		Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return b.optString(timeField).compareTo(a.optString(timeField));
			}
		});
	}

	/** The next free number among the "id" fields of an array of the data. */
	public int nextId(String key) {
		JSONArray array = list(key);
		int max = 0;
		for (int i = 0; i < array.length(); i++) {
			max = Math.max(max, array.optJSONObject(i).optInt("id"));
		}
		return max + 1;
	}

	@Override
	public Response serve(IHTTPSession session) {
		String path = session.getUri();
		try {
			if (path.startsWith("/album/")) {
				byte[] image = album.get(path.substring("/album/".length()));
				if (image == null) {
					return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
				}
				return newFixedLengthResponse(Response.Status.OK, "image/jpeg",
						new java.io.ByteArrayInputStream(image), image.length);
			}
			Map<String, String> tempFiles = new HashMap<String, String>();
			if (session.getMethod() == Method.POST) {
				session.parseBody(tempFiles);
			}
			Map<String, String> params = new HashMap<String, String>(session.getParms());
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			for (Map.Entry<String, String> file : tempFiles.entrySet()) {
				if (!"postData".equals(file.getKey())) {
					byte[] bytes = Files.readAllBytes(new File(file.getValue()).toPath());
					String fileName = params.get(file.getKey());
					if (fileName == null) {
						// a text field sent with a Content-Type (UploadUtil does): NanoHTTPD keeps it as a file
						params.put(file.getKey(), new String(bytes, "UTF-8"));
					} else {
						// NanoHTTPD numbers the field names of the second and later files of a request:
						// files are kept by their file name (UploadUtil's field name)
						files.put(fileName, bytes);
					}
				}
			}
			String brokenReply = broken.get(path.replaceFirst("^/Forrest_H", ""));
			if (brokenReply != null) {
				return newFixedLengthResponse(brokenReply.isEmpty() ? Response.Status.INTERNAL_ERROR : Response.Status.OK,
						"text/html; charset=UTF-8", brokenReply);
			}
			Endpoint endpoint = endpoints.get(path.replaceFirst("^/Forrest_H", ""));
			if (endpoint == null) {
				return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
			}
			Object reply;
			synchronized (this) {
				try {
					reply = endpoint.handle(new Call(params, files));
				} catch (Refused refused) {
					reply = state(refused.state);
				}
			}
			if (reply instanceof byte[]) {
				byte[] bytes = (byte[]) reply;
				return newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
						new java.io.ByteArrayInputStream(bytes), bytes.length);
			}
			return newFixedLengthResponse(Response.Status.OK, "text/html; charset=UTF-8", reply.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
		}
	}
}
