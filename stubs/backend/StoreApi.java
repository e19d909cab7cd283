/*
 * Part of the backend replacement (see Backend): the store's profile and photos, the customers'
 * reviews and the store's replies, the store's services and its cash coupons.
 * Data: "stores" (stores.json), "reviews" (store.json), "items" and "favorables" (made by the calls).
 * Uploaded store photos are kept in the album under store/<phone>/<name> and service pictures under
 * items/<store id>/<name>: the paths the screens load them from.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class StoreApi {

	/** A coupon is valid for 30 days from its creation. */
	static final long COUPON_DAYS = 30;

	static void register(final Backend backend) {
		// ids: the store; the mean of each of the three scores over its reviews, score their mean
		backend.on("/est/getSum.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				List<JSONObject> reviews = reviews(backend, call.store("ids").getString("id"), 2);
				if (reviews.isEmpty()) {
					return Backend.state("-1");
				}
				double skill = 0, attitude = 0, surroundings = 0;
				for (JSONObject review : reviews) {
					skill += review.getDouble("skill");
					attitude += review.getDouble("attitude");
					surroundings += review.getDouble("surroundings");
				}
				int n = reviews.size();
				return Backend.state("1").put("skill", skill / n).put("attitude", attitude / n)
						.put("surroundings", surroundings / n).put("score", (skill + attitude + surroundings) / n / 3);
			}
		});
		// ids: the store; mType 0 bad, 1 good, 2 all; rows, page: one page (DES) of the newest first,
		// with total (of that kind) and goodTotal; -1 when the page is empty
		backend.on("/est/rows.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				String storeId = call.store("ids").getString("id");
				List<JSONObject> reviews = reviews(backend, storeId, call.getInt("mType", 2));
				return call.pageReply(reviews).put("goodTotal", reviews(backend, storeId, 1).size());
			}
		});
		// ids: the review (DES), data: the reply (DES); -1 when it already has a reply
		backend.on("/est/feedback.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				JSONObject review = backend.find("reviews", "id", call.des("ids"));
				String reply = call.des("data");
				if (review == null || reply.trim().isEmpty()) {
					return Backend.state("0");
				}
				JSONArray feedback = review.getJSONArray("estFeedBack");
				if (feedback.length() > 0) {
					return Backend.state("-1");
				}
				feedback.put(new JSONObject().put("context", reply));
				return Backend.state("1");
			}
		});
		// storeIds, data: {storeName, recommend, telephone, storeAddress}, photos: DES of
		// {"photos":[{photo, title}]}, files store1..storeN: the photos' images in that order
		backend.on("/st/updateStore.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				JSONObject store = call.store("storeIds");
				JSONObject info = new JSONObject(call.get("data"));
				JSONArray photos = new JSONObject(call.des("photos")).getJSONArray("photos");
				String[] fields = { "storeName", "recommend", "telephone", "storeAddress" };
				for (String field : fields) {
					if (info.optString(field).trim().isEmpty()) {
						return Backend.state("-1");
					}
				}
				JSONArray storePhoto = new JSONArray();
				for (int i = 0; i < photos.length(); i++) {
					JSONObject photo = photos.getJSONObject(i);
					String name = photo.getString("photo");
					byte[] image = call.files.get("store" + (i + 1));
					String path = "store/" + store.getString("phone") + "/" + name;
					if (image == null && !backend.album.containsKey(path)) {
						return Backend.state("-1");
					}
					if (image != null) {
						backend.album.put(path, image);
					}
					storePhoto.put(new JSONObject().put("photos", name).put("title", photo.optString("title", "--")));
				}
				for (String field : fields) {
					store.put(field, info.getString(field));
				}
				store.put("storePhoto", storePhoto);
				return Backend.state("1");
			}
		});
		// id: the store; status; rows, page: one page (DES) of its services, newest first
		backend.on("/items/find.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				String storeId = call.store("id").getString("id");
				List<JSONObject> items = new ArrayList<JSONObject>();
				JSONArray all = backend.list("items");
				for (int i = all.length() - 1; i >= 0; i--) {
					JSONObject item = all.getJSONObject(i);
					if (item.getString("storeId").equals(storeId) && item.getString("status").equals(call.get("status"))) {
						items.add(item);
					}
				}
				return call.pageReply(items);
			}
		});
		// storeIds, data: DES of {name, type, monery, integral, times, storeId, photo, status}, file pic
		backend.on("/items/save.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				String storeId = call.store("storeIds").getString("id");
				JSONObject item = new JSONObject(call.des("data"));
				if (!storeId.equals(item.optString("storeId"))) {
					return Backend.state("0");
				}
				byte[] image = call.files.get("pic");
				if (image == null || item.optString("name").trim().isEmpty() || item.optInt("integral") <= 0) {
					return Backend.state("-1");
				}
				int id = backend.nextId("items");
				String photo = id + "_" + item.optString("photo");
				backend.album.put("items/" + storeId + "/" + photo, image);
				backend.list("items").put(item.put("id", id).put("photo", photo));
				return Backend.state("1");
			}
		});
		// data: DES of the changed services, "{id, integral},{id, integral}..."
		backend.on("/items/update.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				JSONArray changes = new JSONArray("[" + call.des("data") + "]");
				for (int i = 0; i < changes.length(); i++) {
					JSONObject change = changes.getJSONObject(i);
					if (backend.find("items", "id", change.getString("id")) == null || change.getInt("integral") <= 0) {
						return Backend.state("-1");
					}
				}
				for (int i = 0; i < changes.length(); i++) {
					JSONObject change = changes.getJSONObject(i);
					backend.find("items", "id", change.getString("id")).put("integral", change.getInt("integral"));
				}
				return Backend.state("1");
			}
		});
		// ids: the service's id
		backend.on("/items/del.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				JSONArray items = backend.list("items");
				for (int i = 0; i < items.length(); i++) {
					if (items.getJSONObject(i).optString("id").equals(call.get("ids"))) {
						items.remove(i);
						return Backend.state("1");
					}
				}
				return Backend.state("-1");
			}
		});
		// storeIds; rows, page: one page (DES) of the store's coupons, newest first (an empty first
		// page when there are none, -1 past the last page); status 1 while valid, 0 once expired
		backend.on("/favorable/find.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				String storeId = call.store("storeIds").getString("id");
				List<JSONObject> coupons = new ArrayList<JSONObject>();
				JSONArray all = backend.list("favorables");
				for (int i = all.length() - 1; i >= 0; i--) {
					JSONObject coupon = all.getJSONObject(i);
					if (coupon.getString("storeId").equals(storeId)) {
						coupon.put("status", coupon.getLong("favorableTimes") > System.currentTimeMillis() ? "1" : "0");
						coupons.add(coupon);
					}
				}
				JSONArray rows = call.page(coupons);
				if (rows.length() == 0 && call.getInt("page", 1) > 1) {
					return Backend.state("-1");
				}
				return Backend.state("1").put("total", coupons.size()).put("rows", Backend.encrypt(rows.toString()));
			}
		});
		// storeIds, data: DES of {downConsume, favorableMonery, status, content, num}; the store pays
		// favorableMonery * num / 10 from its money; -1 when its money is short
		backend.on("/favorable/save.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				JSONObject store = call.store("storeIds");
				JSONObject coupon = new JSONObject(call.des("data"));
				double discount = coupon.getDouble("favorableMonery");
				int num = coupon.getInt("num");
				if (discount <= 0 || num <= 0 || coupon.getDouble("downConsume") < 0) {
					return Backend.state("0");
				}
				double cost = discount * num / 10.0;
				double money = store.getDouble("monery");
				if (money < cost) {
					return Backend.state("-1");
				}
				store.put("monery", Math.round((money - cost) * 100) / 100.0);
				long now = System.currentTimeMillis();
				coupon.put("id", backend.nextId("favorables")).put("storeId", store.getString("id"))
						.put("downConsume", coupon.getDouble("downConsume")).put("favorableMonery", discount)
						.put("num", num).put("remain", num)
						.put("times", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(now)))
						.put("favorableTimes", now + COUPON_DAYS * 24 * 3600 * 1000);
				backend.list("favorables").put(coupon);
				return Backend.state("1");
			}
		});
	}

	/** The store's reviews, newest first: kind 0 bad, 1 good, else all. */
	static List<JSONObject> reviews(Backend backend, String storeId, int kind) throws JSONException {
		List<JSONObject> reviews = new ArrayList<JSONObject>();
		JSONArray all = backend.list("reviews");
		for (int i = 0; i < all.length(); i++) {
			JSONObject review = all.getJSONObject(i);
			if (review.getString("storeId").equals(storeId) && (kind != 0 && kind != 1 || good(review) == (kind == 1))) {
				reviews.add(review);
			}
		}
		java.util.Collections.sort(reviews, new java.util.Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return b.optString("times").compareTo(a.optString("times"));
			}
		});
		return reviews;
	}

	/** A good review: the mean of its three scores is 3 or more. */
	static boolean good(JSONObject review) throws JSONException {
		return review.getDouble("skill") + review.getDouble("attitude") + review.getDouble("surroundings") >= 9;
	}

}
