/*
 * Part of the backend replacement (see Backend): regions, registering a store, the forgotten
 * password and the pay password. SMS codes are written to the log; replies carry their DES.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

class AccountApi {

	private static final SecureRandom RANDOM = new SecureRandom();

	static void register(final Backend backend) {
		// str: all provincial divisions
		backend.on("/province/find.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				return regions(backend, "provinces", null, null);
			}
		});
		// provinceCode: its cities, -1 when it has none
		backend.on("/city/find.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				return regions(backend, "cities", "provinceCode", call.get("provinceCode"));
			}
		});
		// cityCode: its districts, -1 when it has none
		backend.on("/area/find.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				return regions(backend, "areas", "cityCode", call.get("cityCode"));
			}
		});
		// data (DES phone): a code for registering; 2 when the phone is registered already
		backend.on("/storelogin/sendSMS.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				String phone = call.des("data");
				if (!isPhone(phone)) {
					return Backend.state("-1");
				}
				if (backend.storeByPhone(phone) != null) {
					return Backend.state("2");
				}
				return sendCode(backend, "regist:" + phone, phone);
			}
		});
		// phones, yzms, data (all DES) and the photos the data names: a new store, pending review
		backend.on("/storelogin/regist.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				String phone = call.des("phones");
				if (!isPhone(phone) || backend.storeByPhone(phone) != null) {
					return Backend.state("2");
				}
				if (!takeCode(backend, "regist:" + phone, call.des("yzms"))) {
					return Backend.state("3");
				}
				JSONObject form;
				try {
					form = new JSONObject(call.des("data"));
				} catch (JSONException e) {
					return Backend.state("0");
				}
				String[] photos = {"photo", "charter", "photo1", "photo2"};
				for (String photo : photos) {
					if (call.files.get(form.optString(photo)) == null) {
						return Backend.state("-1");
					}
				}
				if (form.optString("storeName").isEmpty() || form.optString("person").isEmpty()
						|| form.optString("idCard").isEmpty()) {
					return Backend.state("-1");
				}
				String id = String.valueOf(backend.nextId("stores"));
				JSONObject store = new JSONObject().put("id", id).put("phone", phone)
						// the initial password goes out by SMS once the store passes review
						.put("password", code()).put("payPassword", "").put("state", "0")
						.put("storeName", form.getString("storeName")).put("storeAddress", form.optString("saddress"))
						.put("address", form.optString("address")).put("industry", form.optString("industry"))
						.put("person", form.getString("person")).put("idCard", form.getString("idCard"))
						.put("longitude", form.optDouble("x", 0)).put("latitude", form.optDouble("y", 0))
						.put("monery", 0.0).put("integral", 0).put("collect", 0);
				for (String photo : photos) {
					String path = "store/" + id + "/" + form.getString(photo);
					backend.album.put(path, call.files.get(form.getString(photo)));
					store.put(photo, path);
				}
				backend.list("stores").put(store);
				return Backend.state("1");
			}
		});
		// data (DES phone): a code for a new password; 2 when no store has the phone
		backend.on("/storelogin/sms.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				String phone = call.des("data");
				if (backend.storeByPhone(phone) == null) {
					return Backend.state("2");
				}
				return sendCode(backend, "forget:" + phone, phone);
			}
		});
		// phones, passwords, yzms (all DES): sets the store's password; 3 when the code is wrong
		backend.on("/storelogin/forgetPwd.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				String phone = call.des("phones");
				JSONObject store = backend.storeByPhone(phone);
				if (store == null) {
					return Backend.state("-1");
				}
				if (!takeCode(backend, "forget:" + phone, call.des("yzms"))) {
					return Backend.state("3");
				}
				store.put("password", call.des("passwords"));
				return Backend.state("1");
			}
		});
		// storeIds: a code for the pay password, sent to the store's phone
		backend.on("/pay/sendSMS.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				JSONObject store = call.store("storeIds");
				return sendCode(backend, "pay:" + store.getString("id"), store.getString("phone"));
			}
		});
		// storeIds, pays, yzms (DES): 1 set for the first time, 2 changed, -1 wrong code
		backend.on("/pay/save.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				JSONObject store = call.store("storeIds");
				if (!takeCode(backend, "pay:" + store.getString("id"), call.des("yzms"))) {
					return Backend.state("-1");
				}
				String pays = call.des("pays");
				if (pays.isEmpty()) {
					return Backend.state("-1");
				}
				boolean had = !store.optString("payPassword").isEmpty();
				store.put("payPassword", pays);
				return Backend.state(had ? "2" : "1");
			}
		});
		// storeIds, pays (DES): 1 right, 2 wrong, -1 when the store has no pay password
		backend.on("/pay/validate.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				JSONObject store = call.store("storeIds");
				String payPassword = store.optString("payPassword");
				if (payPassword.isEmpty()) {
					return Backend.state("-1");
				}
				return Backend.state(payPassword.equals(call.des("pays")) ? "1" : "2");
			}
		});
	}

	/** The regions of one level (under a parent when parentKey is given), as "message". */
	private static JSONObject regions(Backend backend, String level, String parentKey, String parent)
			throws JSONException {
		JSONArray all = backend.list(level);
		JSONArray found = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject region = all.getJSONObject(i);
			if (parentKey == null || region.optString(parentKey).equals(parent)) {
				found.put(new JSONObject().put("code", region.getString("code")).put("name", region.getString("name")));
			}
		}
		if (found.length() == 0) {
			return Backend.state("-1");
		}
		return Backend.state("1").put("message", found.toString());
	}

	private static boolean isPhone(String phone) {
		return phone.matches("1\\d{10}");
	}

	private static String code() {
		return String.format("%06d", RANDOM.nextInt(1000000));
	}

	/** Keeps a new code under the key, texts it to the phone and answers its DES. */
	private static JSONObject sendCode(Backend backend, String key, String phone) throws JSONException {
		String code = code();
		codes(backend).put(key, code);
		backend.log.add("SMS to " + phone + ": 验证码 " + code);
		return Backend.state("1").put("message", Backend.encrypt(code));
	}

	/** Whether the code is the one kept under the key; a right code is used up. */
	private static boolean takeCode(Backend backend, String key, String code) {
		JSONObject codes = codes(backend);
		if (code.isEmpty() || !code.equals(codes.optString(key))) {
			return false;
		}
		codes.remove(key);
		return true;
	}

	private static JSONObject codes(Backend backend) {
		JSONObject codes = backend.data.optJSONObject("smsCodes");
		if (codes == null) {
			codes = new JSONObject();
			try {
				backend.data.put("smsCodes", codes);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return codes;
	}
}
