/*
 * Part of the backend replacement (see Backend): log-in, the store's data for the home screen,
 * the log-in password and the payment code's order numbers; the store's icon and position.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

class HomeApi {

	static void register(final Backend backend) {
		// phones, passwords (DES), str: 1 with the store's id (DES) and account type; -1 unknown phone
		// or wrong password; 2 the store is still in review
		backend.on("/storelogin/login.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				JSONObject store = backend.storeByPhone(call.des("phones"));
				if (store == null) {
					return Backend.state("-1");
				}
				if ("0".equals(store.optString("state"))) {
					return Backend.state("2");
				}
				if (!store.optString("password").equals(call.des("passwords"))) {
					return Backend.state("-1");
				}
				return Backend.state("1").put("storeIds", Backend.encrypt(store.getString("id")))
						.put("accountType", store.getInt("accountType"));
			}
		});
		// storeIds, str: 1 with "store", the DES of the store's data
		backend.on("/st/findstore.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				JSONObject store = call.store("storeIds");
				JSONObject si = new JSONObject().put("percentage", store.optDouble("percentage", 0))
						.put("integral", store.optInt("integral")).put("monery", store.optDouble("monery", 0));
				JSONArray photos = new JSONArray();
				JSONArray storePhoto = store.optJSONArray("storePhoto");
				for (int i = 0; storePhoto != null && i < storePhoto.length(); i++) {
					JSONObject photo = storePhoto.getJSONObject(i);
					photos.put(new JSONObject().put("photos", photo.optString("photos", "--"))
							.put("title", photo.optString("title", "--")));
				}
				JSONObject reply = new JSONObject().put("collect", store.optInt("collect"))
						.put("telephone", store.optString("telephone", "--"))
						.put("phone", store.getString("phone"))
						.put("storeName", store.optString("storeName", "--"))
						.put("recommend", store.optString("recommend", "--"))
						.put("storeAddress", store.optString("storeAddress", "--"))
						.put("si", si.toString()).put("storePhoto", photos);
				return Backend.state("1").put("store", Backend.encrypt(reply.toString()));
			}
		});
		// storeIds, pwds (old, DES), passwords (new, DES), str: 1 changed; -1 wrong old password
		backend.on("/storelogin/updatePwd.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				JSONObject store = call.store("storeIds");
				String password = call.des("passwords");
				if (!store.optString("password").equals(call.des("pwds"))) {
					return Backend.state("-1");
				}
				if (password.length() < 6) {
					return Backend.state("0");
				}
				store.put("password", password);
				return Backend.state("1");
			}
		});
		// storeIds, str: 1 with a new order number for a payment to the store, and the store's name
		backend.on("/qrc/dh.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				JSONObject store = call.store("storeIds");
				String orderNumber = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
						+ String.format("%04d%04d", store.getInt("id"), backend.nextId("orderNumbers"));
				backend.list("orderNumbers").put(new JSONObject().put("id", backend.nextId("orderNumbers"))
						.put("orderNumber", orderNumber).put("storeId", store.getString("id")));
				return Backend.state("1").put("orderNumber", orderNumber)
						.put("storeName", store.optString("storeName"));
			}
		});
		// storeIds, str and the new icon (one file): kept under store/<id>/<its name>, the store's photo
		backend.on("/st/updatePhoto.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				JSONObject store = call.store("storeIds");
				if (call.files.size() != 1) {
					return Backend.state("-1");
				}
				Map.Entry<String, byte[]> file = call.files.entrySet().iterator().next();
				String photo = "store/" + store.getString("id") + "/" + file.getKey();
				backend.album.put(photo, file.getValue());
				store.put("photo", photo);
				return Backend.state("1");
			}
		});
		// storeIds, x (longitude), y (latitude): the store's new position
		backend.on("/st/updateXY.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject store = call.store("storeIds");
				try {
					double x = Double.parseDouble(call.get("x"));
					double y = Double.parseDouble(call.get("y"));
					store.put("longitude", x).put("latitude", y);
				} catch (NumberFormatException e) {
					return Backend.state("-1");
				}
				return Backend.state("1");
			}
		});
	}
}
