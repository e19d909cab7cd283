/*
 * Part of the backend replacement (see Backend): the store's answers to what a push told it.
 * A customer's payment by the store's code ("payments" in data/push.json, waiting for the store:
 * status 4) arrives (status 2: the money, or the points of type 2, go to the store, with a record in
 * "moneyRecords") or is refused (status 0, the customer gets it back); a first free order
 * ("free") is taken or refused alike. A booking ("orders" of type 1 with status 4) is taken (status
 * 1) or declined (status 0). The customer is told through the log.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class PushApi {

	static void register(final Backend backend) {
		// customerIds, storeIds, moneys (DES), isAffirm: 1 the payment arrived, 0 it is refused; -1
		// when the store has no such payment waiting
		backend.on("/qrc/affirm.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject store = call.store("storeIds");
				JSONObject payment = waiting(backend, store, call.get("customerIds"), false);
				try {
					if (payment == null || Double.parseDouble(call.des("moneys")) != payment.getDouble("money")) {
						return Backend.state("-1");
					}
				} catch (NumberFormatException e) {
					return Backend.state("-1");
				}
				return answer(backend, store, payment, call.get("isAffirm"));
			}
		});
		// customerIds, storeIds, type: 1 the first free order is taken, 0 it is refused; -1 when none waits
		backend.on("/qrc/confing.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject store = call.store("storeIds");
				JSONObject payment = waiting(backend, store, call.get("customerIds"), true);
				if (payment == null) {
					return Backend.state("-1");
				}
				return answer(backend, store, payment, call.get("type"));
			}
		});
		// type (1 taken, 0 no time), storeIds, customerIds (DES), orderTime, carNumber: the store's
		// answer to a booking; -1 when no such booking waits for it
		backend.on("/order/confirmZdxc.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject store = call.store("storeIds");
				String customerId = call.des("customerIds");
				JSONArray orders = backend.list("orders");
				for (int i = 0; i < orders.length(); i++) {
					JSONObject order = orders.getJSONObject(i);
					if (order.getInt("type") == 1 && order.getInt("status") == 4
							&& order.getString("storeId").equals(store.getString("id"))
							&& order.getString("customerId").equals(customerId)
							&& order.getString("orderTime").equals(call.get("orderTime"))
							&& order.getString("carNumber").equals(call.get("carNumber"))) {
						boolean taken = "1".equals(call.get("type"));
						order.put("status", taken ? 1 : 0);
						backend.log.add("to " + order.getString("phone") + ": " + store.getString("storeName")
								+ (taken ? " 已确认您的预约 " : " 暂时没空，未能接受您的预约 ") + order.getString("orderTime"));
						return Backend.state("1");
					}
				}
				return Backend.state("-1");
			}
		});
	}

	/** The payment (or first free order) of the customer that waits for the store, or null. */
	static JSONObject waiting(Backend backend, JSONObject store, String customerId, boolean free) throws Exception {
		JSONArray payments = backend.list("payments");
		for (int i = 0; i < payments.length(); i++) {
			JSONObject payment = payments.getJSONObject(i);
			if (payment.getInt("status") == 4 && payment.getBoolean("free") == free
					&& payment.getString("storeId").equals(store.getString("id"))
					&& payment.getString("customerId").equals(customerId)) {
				return payment;
			}
		}
		return null;
	}

	/** Takes ("1") or refuses the payment. */
	static JSONObject answer(Backend backend, JSONObject store, JSONObject payment, String taken) throws Exception {
		double money = payment.getDouble("money");
		boolean points = "2".equals(payment.getString("type"));
		if (!"1".equals(taken)) {
			payment.put("status", 0);
			backend.log.add("to " + payment.getString("phone") + ": " + store.getString("storeName") + " 取消了订单"
					+ (money > 0 ? "，退回 " + money + (points ? "积分" : "元") : ""));
			return Backend.state("1");
		}
		payment.put("status", 2);
		if (points) {
			store.put("integral", store.getInt("integral") + (int) money);
		} else {
			store.put("monery", store.getDouble("monery") + money);
		}
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
		backend.list("moneyRecords").put(new JSONObject().put("id", backend.nextId("moneyRecords"))
				.put("storeId", store.getString("id"))
				.put("number", "QR" + now.replaceAll("\\D", "") + payment.getInt("id"))
				.put("customerId", payment.getString("customerId")).put("times", now).put("type", "收入")
				.put("context", payment.getBoolean("free") ? "首单免费" : "扫码支付")
				.put("pont", points ? (int) money : 0).put("money", points ? 0 : money)
				.put("phone", payment.getString("phone")).put("photo", "head.jpg"));
		return Backend.state("1");
	}
}
