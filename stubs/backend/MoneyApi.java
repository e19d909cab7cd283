/*
 * Part of the backend replacement (see Backend): the store's money. Balance (/st/updateMoney.do),
 * its records (/spl/find.do, "moneyRecords" in data/money.json), settlement (/balance/save.do), and
 * gifts of points to a member ("members"), with their history (/give/save.do, /give/find.do, "gifts").
 */
package backend;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

class MoneyApi {

	static void register(final Backend backend) {
		// storeIds: si = DES of the store's points, money and the rate of a point
		backend.on("/st/updateMoney.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				JSONObject store = call.store("storeIds");
				JSONObject si = new JSONObject().put("integral", store.getInt("integral"))
						.put("monery", store.getDouble("monery")).put("percentage", store.getDouble("percentage"));
				return Backend.state("1").put("si", Backend.encrypt(si.toString()));
			}
		});
		// storeIds, rows, page: the store's records, newest first; -1 when the page is empty
		backend.on("/spl/find.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				return page(backend, call, "moneyRecords", call.store("storeIds"));
			}
		});
		// data = DES {type, money, account, storeId}: money out of the balance, a record of it
		backend.on("/balance/save.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				JSONObject data = new JSONObject(call.des("data"));
				JSONObject store = backend.storeById(data.optString("storeId"));
				double money = data.optDouble("money", 0);
				if (store == null || !(money > 0) || data.optString("account").isEmpty()) {
					return Backend.state("0");
				}
				if (!spend(store, money)) {
					return Backend.state("-1");
				}
				backend.list("settlements").put(new JSONObject().put("storeId", store.getString("id"))
						.put("type", data.optString("type")).put("account", data.getString("account"))
						.put("money", money).put("state", "待处理"));
				addRecord(backend, store, "JS", "结算申请 " + data.getString("account"), money);
				return Backend.state("1");
			}
		});
		// data = DES {phone, pont, storeId}: a member gets the points, the store pays a tenth of them
		// in money (as the pay dialog says); 2 when no member has the phone, -1 when the money is short
		backend.on("/give/save.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				JSONObject data = new JSONObject(call.des("data"));
				JSONObject store = backend.storeById(data.optString("storeId"));
				int points = data.optInt("pont");
				if (store == null || points <= 0) {
					return Backend.state("0");
				}
				JSONObject member = backend.find("members", "phone", data.optString("phone"));
				if (member == null) {
					return Backend.state("2");
				}
				if (!spend(store, points / 10.0)) {
					return Backend.state("-1");
				}
				member.put("points", member.optInt("points") + points);
				backend.list("gifts").put(new JSONObject().put("id", backend.nextId("gifts"))
						.put("storeId", store.getString("id")).put("phone", member.getString("phone"))
						.put("pont", points).put("times", now()));
				addRecord(backend, store, "ZS", "赠送积分 " + member.getString("phone"), points / 10.0);
				return Backend.state("1");
			}
		});
		// ids, rows, page: the store's gifts, newest first
		backend.on("/give/find.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				return page(backend, call, "gifts", call.store("ids"));
			}
		});
	}

	/** Takes money off the store's balance; false when it has not so much. */
	private static boolean spend(JSONObject store, double money) throws Exception {
		double balance = store.getDouble("monery");
		if (money > balance + 1e-9) {
			return false;
		}
		store.put("monery", Math.round((balance - money) * 100) / 100.0);
		return true;
	}

	private static void addRecord(Backend backend, JSONObject store, String prefix, String context,
			double money) throws Exception {
		int id = backend.nextId("moneyRecords");
		String times = now();
		backend.list("moneyRecords").put(new JSONObject().put("id", id).put("storeId", store.getString("id"))
				.put("number", prefix + times.replaceAll("\\D", "") + id).put("customerId", "--")
				.put("times", times).put("type", "支出").put("context", context)
				.put("pont", 0).put("money", money));
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** One page of a store's items of an array of the data, newest first. */
	private static JSONObject page(Backend backend, Backend.Call call, String key, JSONObject store)
			throws Exception {
		List<JSONObject> items = backend.ofStore(key, store.getString("id"));
		Collections.sort(items, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				int byTime = b.optString("times").compareTo(a.optString("times"));
				return byTime != 0 ? byTime : b.optInt("id") - a.optInt("id");
			}
		});
		return call.pageReply(items);
	}
}
