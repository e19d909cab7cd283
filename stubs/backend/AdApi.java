/*
 * Part of the backend replacement (see Backend): the store's ads. Red packets, free ads, quiz ads,
 * bidding for the ad slots of an area (eight pages each) with the artwork of won slots, the
 * records of all of them, and the store's ad revenue. Money is in cents on the wire and in yuan in
 * the store's "monery"; red packet and quiz amounts are points (100 points = 1 yuan).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class AdApi {

	static final long DAY = 24L * 60 * 60 * 1000;
	/** Bidding on a slot is open from 7 to 2 days before its end time; then its winner uploads the artwork. */
	static final long OPEN_BEFORE = 7 * DAY, CLOSE_BEFORE = 2 * DAY;
	/** A bid of 500 yuan ends the bidding at once. */
	static final int TOP_PRICE = 50000;

	static String format(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(millis));
	}

	/** A slot ends "endDays" days after today's midnight. */
	static long endOf(JSONObject slot) {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return today.getTimeInMillis() + slot.optInt("endDays") * DAY;
	}

	static void register(final Backend backend) {
		// storeIds: 1 with the amount (DES, points) of a red packet in the store's area, else -1
		backend.on("/red/isSave.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject rule = redPacketRule(backend, call.store("storeIds"));
				if (rule == null) {
					return Backend.state("-1");
				}
				return Backend.state("1").put("money", Backend.encrypt(rule.getString("money")));
			}
		});
		// data (DES): money, content, storeId (the DES id); pays the amount; -1 when the balance is short
		backend.on("/red/save.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				JSONObject data = new JSONObject(call.des("data"));
				JSONObject store = backend.storeById(Backend.decrypt(data.getString("storeId")));
				JSONObject rule = store == null ? null : redPacketRule(backend, store);
				if (rule == null || rule.getInt("money") != data.optInt("money", -1)) {
					return Backend.state("0");
				}
				if (!pay(store, rule.getInt("money"))) {
					return Backend.state("-1");
				}
				backend.list("redPackets").put(new JSONObject().put("id", backend.nextId("redPackets"))
						.put("storeId", store.getString("id")).put("area", store.getString("city") + store.getString("area"))
						.put("sum_money", rule.getInt("money")).put("num", rule.getInt("num")).put("userNum", 0)
						.put("content", data.getString("content")).put("time", format(System.currentTimeMillis())));
				return Backend.state("1");
			}
		});
		backend.on("/red/find.do", records(backend, "redPackets", "time"));

		// multipart: data (DES) title, content, photo, storeId, adPphotos; files free1.. and cut.
		// One free ad per store inside the waiting time: -1 with the time since the last one.
		backend.on("/advert/save.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				JSONObject data = new JSONObject(call.des("data"));
				JSONObject store = backend.storeById(data.getString("storeId"));
				if (store == null || data.getString("title").isEmpty() || !call.files.containsKey("cut")) {
					return Backend.state("0");
				}
				long now = System.currentTimeMillis();
				long wait = backend.data.getJSONObject("adRules").getLong("freeAdHours") * 60 * 60 * 1000;
				JSONArray ads = backend.list("freeAds");
				for (int i = 0; i < ads.length(); i++) {
					JSONObject ad = ads.getJSONObject(i);
					if (ad.getString("storeId").equals(store.getString("id")) && now - ad.getLong("millis") < wait) {
						return Backend.state("-1").put("time", now - ad.getLong("millis"));
					}
				}
				int id = backend.nextId("freeAds");
				JSONObject ad = new JSONObject().put("id", id).put("storeId", store.getString("id"))
						.put("title", data.getString("title")).put("content", data.getString("content"))
						.put("millis", now).put("times", format(now));
				savePictures(backend, call, "advertising/" + store.getString("id") + "/", ad, data.getString("photo"),
						data.getJSONArray("adPphotos"), "free");
				ads.put(ad);
				return Backend.state("1");
			}
		});
		backend.on("/advert/find.do", records(backend, "freeAds", "times"));

		// multipart: data (DES) title, content, question, item1-4, answer, integral, dayCount, storeId,
		// count, photo, photos; files questionPic1.. and cut. Pays integral x count points; -1 when short.
		backend.on("/question/save.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				JSONObject data = new JSONObject(call.des("data"));
				JSONObject store = backend.storeById(data.getString("storeId"));
				if (store == null || data.getString("title").isEmpty() || data.getString("question").isEmpty()
						|| data.getInt("integral") <= 0 || data.getInt("dayCount") <= 0
						|| data.getInt("count") < data.getInt("dayCount") || !call.files.containsKey("cut")) {
					return Backend.state("0");
				}
				if (!pay(store, data.getInt("integral") * data.getInt("count"))) {
					return Backend.state("-1");
				}
				int id = backend.nextId("questions");
				JSONObject question = new JSONObject(data.toString()).put("id", id).put("storeId", store.getString("id"))
						.put("times", format(System.currentTimeMillis()));
				savePictures(backend, call, "question/" + store.getString("id") + "/", question,
						data.getString("photo"), data.getJSONArray("photos"), "questionPic");
				backend.list("questions").put(question);
				return Backend.state("1");
			}
		});
		backend.on("/question/find.do", records(backend, "questions", "times"));

		// area (DES): 1 with the area's slots (DES: id, page, is_bad, hiden = end time) and the server
		// time, -1 (with the DES of no slots) when the area has none
		backend.on("/bid/isBidAd.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				List<JSONObject> slots = slots(backend, call.des("area"));
				if (slots.isEmpty()) {
					return Backend.state("-1").put("message", Backend.encrypt("[]"));
				}
				JSONArray message = new JSONArray();
				for (JSONObject slot : slots) {
					message.put(new JSONObject().put("id", slot.getInt("id")).put("page", slot.getInt("page"))
							.put("is_bad", slot.getString("is_bad")).put("hiden", format(endOf(slot))));
				}
				return Backend.state("1").put("message", Backend.encrypt(message.toString()))
						.put("times", format(System.currentTimeMillis()));
			}
		});
		// bidId: the slot's bids, highest first (DES: money, storeId, storeName), -1 when none
		backend.on("/bid/finds.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				List<JSONObject> bids = bids(backend, call.getInt("bidId", 0));
				if (bids.isEmpty()) {
					return Backend.state("-1");
				}
				JSONArray rows = new JSONArray();
				for (JSONObject bid : bids) {
					rows.put(new JSONObject().put("money", bid.getInt("money")).put("storeId", bid.getString("storeId"))
							.put("storeName", backend.storeById(bid.getString("storeId")).getString("storeName")));
				}
				return Backend.state("1").put("rows", Backend.encrypt(rows.toString()));
			}
		});
		// storeIds, bidId, moneys (DES, yuan): 1 the bid stands and its money is held; -1 the slot
		// is not open or the offer is out of range or not above the highest; 2 the balance is
		// short; 3 the store bids on another open page (page)
		backend.on("/bid/bidAd.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject store = call.store("storeIds");
				JSONObject slot = slot(backend, call.getInt("bidId", 0));
				int money;
				try {
					money = Integer.parseInt(call.des("moneys")) * 100;
				} catch (NumberFormatException e) {
					return Backend.state("-1");
				}
				if (slot == null || !open(backend, slot) || money < 10000 || money > TOP_PRICE
						|| money <= top(backend, slot.getInt("id"))) {
					return Backend.state("-1");
				}
				JSONArray all = backend.list("bids");
				int held = 0;
				for (int i = 0; i < all.length(); i++) {
					JSONObject bid = all.getJSONObject(i);
					if (!bid.getString("storeId").equals(store.getString("id"))) {
						continue;
					}
					if (bid.getInt("slotId") == slot.getInt("id")) {
						held = bid.getInt("money");
					} else if (open(backend, slot(backend, bid.getInt("slotId")))) {
						return Backend.state("3").put("page", slot(backend, bid.getInt("slotId")).getInt("page"));
					}
				}
				if (!pay(store, money - held)) {
					return Backend.state("2");
				}
				for (int i = all.length() - 1; i >= 0; i--) {
					JSONObject bid = all.getJSONObject(i);
					if (bid.getString("storeId").equals(store.getString("id")) && bid.getInt("slotId") == slot.getInt("id")) {
						all.remove(i);
					}
				}
				all.put(new JSONObject().put("id", backend.nextId("bids")).put("slotId", slot.getInt("id"))
						.put("storeId", store.getString("id")).put("money", money)
						.put("times", format(System.currentTimeMillis())));
				return Backend.state("1");
			}
		});
		// storeIds: 1 with the first slot the store has won and has not sent the artwork for
		// (areas DES, page, bidId = the slot), -1 when there is none
		backend.on("/bid/isBidAdSuccess.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject store = call.store("storeIds");
				JSONArray slots = backend.list("bidSlots");
				for (int i = 0; i < slots.length(); i++) {
					JSONObject slot = slots.getJSONObject(i);
					if (editable(backend, slot, store)) {
						return Backend.state("1").put("areas", Backend.encrypt(slot.getString("area")))
								.put("page", slot.getInt("page")).put("bidId", slot.getInt("id"));
					}
				}
				return Backend.state("-1");
			}
		});
		// multipart: storeIds, bidId and the artwork: -1 unless the store won that slot and may
		// still send its artwork
		backend.on("/bid/save.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject store = call.store("storeIds");
				JSONObject slot = slot(backend, call.getInt("bidId", 0));
				if (slot == null || !editable(backend, slot, store) || call.files.isEmpty()) {
					return Backend.state("-1");
				}
				Map.Entry<String, byte[]> file = call.files.entrySet().iterator().next();
				String photo = slot.getInt("id") + "_" + file.getKey();
				backend.album.put("bidAd/" + store.getString("id") + "/" + photo, file.getValue());
				slot.put("photo", photo);
				backend.list("bidAds").put(new JSONObject().put("id", backend.nextId("bidAds"))
						.put("storeId", store.getString("id")).put("page", slot.getInt("page"))
						.put("areas", slot.getString("area")).put("photo", photo)
						.put("times", format(System.currentTimeMillis())));
				return Backend.state("1");
			}
		});
		backend.on("/bid/find.do", records(backend, "bidAds", "times"));
		// storeIds: how many ads of each kind the store has sent
		backend.on("/bid/count.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				String id = call.store("storeIds").getString("id");
				return Backend.state("1").put("red_count", backend.ofStore("redPackets", id).size())
						.put("adv_count", backend.ofStore("freeAds", id).size())
						.put("bid_count", backend.ofStore("bidAds", id).size())
						.put("qu_count", backend.ofStore("questions", id).size());
			}
		});

		// storeIds: the store's whole ad revenue (money, cents)
		backend.on("/adtc/find.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				long sum = 0;
				for (JSONObject revenue : backend.ofStore("adRevenue", call.store("storeIds").getString("id"))) {
					sum += revenue.getLong("money");
				}
				return Backend.state("1").put("money", sum);
			}
		});
		// storeIds, rows, page: the revenue one page at a time (rows as plain JSON: phone, money)
		backend.on("/adtc/rows.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				List<JSONObject> all = backend.ofStore("adRevenue", call.store("storeIds").getString("id"));
				Backend.newestFirst(all, "time");
				JSONArray rows = call.page(all);
				if (rows.length() == 0) {
					return Backend.state("-1");
				}
				return Backend.state("1").put("total", all.size()).put("rows", rows.toString());
			}
		});
	}

	/** storeIds, rows, page, str: one page of the store's records of a kind, newest first (rows DES). */
	static Backend.Endpoint records(final Backend backend, final String key, final String timeField) {
		return new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				List<JSONObject> all = backend.ofStore(key, call.store("storeIds").getString("id"));
				Backend.newestFirst(all, timeField);
				return call.pageReply(all);
			}
		};
	}

	/** Takes points (or cents) out of the store's balance in yuan; false when it is short. */
	static boolean pay(JSONObject store, long cents) throws Exception {
		double balance = store.getDouble("monery");
		if (balance * 100 < cents - 1e-6) {
			return false;
		}
		store.put("monery", Math.round(balance * 100 - cents) / 100.0);
		return true;
	}

	static JSONObject redPacketRule(Backend backend, JSONObject store) {
		return backend.find("redPacketRules", "area",
				store.optString("province") + store.optString("city") + store.optString("area"));
	}

	/**
	 * Saves the screenshot ("cut") and the numbered pictures into the folder, each named after the
	 * record's id and its name in the request, and names them in the record.
	 */
	static void savePictures(Backend backend, Backend.Call call, String folder, JSONObject record, String cutName,
			JSONArray names, String fileKey) throws Exception {
		String prefix = record.getInt("id") + "_";
		backend.album.put(folder + prefix + cutName, call.files.get("cut"));
		record.put("photo", prefix + cutName);
		JSONArray photos = new JSONArray();
		for (int i = 0; i < names.length(); i++) {
			byte[] picture = call.files.get(fileKey + (i + 1));
			String name = names.getJSONObject(i).getString("photo");
			if (picture != null) {
				backend.album.put(folder + prefix + name, picture);
				photos.put(new JSONObject().put("photo", prefix + name));
			}
		}
		record.put("photos", photos);
	}

	static List<JSONObject> slots(Backend backend, String area) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		JSONArray slots = backend.list("bidSlots");
		for (int i = 0; i < slots.length(); i++) {
			if (slots.optJSONObject(i).optString("area").equals(area)) {
				result.add(slots.optJSONObject(i));
			}
		}
		return result;
	}

	static JSONObject slot(Backend backend, int id) {
		return backend.find("bidSlots", "id", String.valueOf(id));
	}

	/** The slot's bids, highest first. */
	static List<JSONObject> bids(Backend backend, int slotId) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		JSONArray all = backend.list("bids");
		for (int i = 0; i < all.length(); i++) {
			if (all.optJSONObject(i).optInt("slotId") == slotId) {
				result.add(all.optJSONObject(i));
			}
		}
		Collections.sort(result, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return b.optInt("money") - a.optInt("money");
			}
		});
		return result;
	}

	static int top(Backend backend, int slotId) {
		List<JSONObject> bids = bids(backend, slotId);
		return bids.isEmpty() ? 0 : bids.get(0).optInt("money");
	}

	/** Bidding is open: the slot is for bidding, inside its window, and no one has offered the top price. */
	static boolean open(Backend backend, JSONObject slot) {
		long now = System.currentTimeMillis();
		long end = endOf(slot);
		return "1".equals(slot.optString("is_bad")) && end <= now + OPEN_BEFORE && end >= now + CLOSE_BEFORE
				&& top(backend, slot.optInt("id")) < TOP_PRICE;
	}

	/** The store has won the slot (its bidding is over and the store's bid is the highest) and may send the artwork. */
	static boolean editable(Backend backend, JSONObject slot, JSONObject store) {
		List<JSONObject> bids = bids(backend, slot.optInt("id"));
		long now = System.currentTimeMillis();
		return "1".equals(slot.optString("is_bad")) && !bids.isEmpty()
				&& bids.get(0).optString("storeId").equals(store.optString("id")) && !slot.has("photo")
				&& now < endOf(slot) && (endOf(slot) < now + CLOSE_BEFORE || bids.get(0).optInt("money") >= TOP_PRICE);
	}
}
