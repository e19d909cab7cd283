/*
 * Part of the backend replacement (see Backend): version updates and complaints/advice.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

class AppApi {

	static void register(final Backend backend) {
		// type, version, code: 1 with the newer version's name when the server holds one, else -1
		backend.on("/vu/isUpdate.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject newest = newest(backend, call.get("type"));
				if (newest == null || newest.getInt("code") <= call.getInt("code", 0)) {
					return Backend.state("-1");
				}
				return Backend.state("1").put("version", newest.getString("version"));
			}
		});
		// the newest package of a type
		backend.on("/vu/download.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject newest = newest(backend, call.get("type"));
				if (newest == null) {
					throw new Backend.Refused("-1");
				}
				return newest.getString("package").getBytes("UTF-8");
			}
		});
		// storeIds, title, idea, phones (DES), type 1 complaint / 2 advice
		backend.on("/idea/save.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject store = call.store("storeIds");
				if (call.get("title").isEmpty() || call.get("idea").isEmpty()) {
					return Backend.state("-1");
				}
				backend.list("ideas").put(new JSONObject().put("storeId", store.getString("id"))
						.put("title", call.get("title")).put("idea", call.get("idea"))
						.put("phone", call.des("phones")).put("type", call.get("type")));
				return Backend.state("1");
			}
		});
	}

	private static JSONObject newest(Backend backend, String type) {
		JSONArray versions = backend.list("versions");
		JSONObject newest = null;
		for (int i = 0; i < versions.length(); i++) {
			JSONObject version = versions.optJSONObject(i);
			if (version.optString("type").equals(type)
					&& (newest == null || version.optInt("code") > newest.optInt("code"))) {
				newest = version;
			}
		}
		return newest;
	}
}
