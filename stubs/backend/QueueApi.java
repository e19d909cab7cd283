/*
 * Part of the backend replacement (see Backend): the walk-in queue ("lineUps"), customers' orders
 * ("orders": open ones that stores near the customer may grab, and the orders of a store: type 0 won
 * by grabbing, type 1 booked with the store) and the store's service/goods orders ("serviceOrders").
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class QueueApi {

	/** How far (metres) from a store a customer's open order is near enough to grab. */
	static final double NEAR = 5000;

	static void register(final Backend backend) {
		// storeIds, rows, page: the store's queue entries still waiting or being washed
		backend.on("/line/find.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				JSONObject store = call.store("storeIds");
				List<JSONObject> found = new ArrayList<JSONObject>();
				JSONArray lineUps = backend.list("lineUps");
				for (int i = 0; i < lineUps.length(); i++) {
					JSONObject entry = lineUps.getJSONObject(i);
					int status = entry.getInt("status");
					if (entry.getString("storeId").equals(store.getString("id")) && status != 0 && status != 2) {
						found.add(entry);
					}
				}
				return call.pageReply(found);
			}
		});
		// data (DES of {phone, name, storeId, carNumber}): a new entry, waiting (status 4)
		backend.on("/line/save.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				JSONObject data = new JSONObject(call.des("data"));
				JSONObject store = backend.storeById(data.optString("storeId"));
				if (store == null) {
					throw new Backend.Refused("0");
				}
				if (data.optString("carNumber").isEmpty()) {
					return Backend.state("-1");
				}
				int id = backend.nextId("lineUps");
				String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
				backend.list("lineUps").put(new JSONObject().put("id", id).put("storeId", store.getString("id"))
						.put("phone", data.optString("phone", "--")).put("name", data.optString("name", "--"))
						.put("carNumber", data.getString("carNumber")).put("status", 4).put("time", time));
				return Backend.state("1").put("id", id).put("message", time);
			}
		});
		// lineUpId, status
		backend.on("/line/update.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				JSONObject entry = backend.find("lineUps", "id", call.get("lineUpId"));
				if (entry == null) {
					return Backend.state("-1");
				}
				entry.put("status", status(call));
				return Backend.state("1");
			}
		});
		// storeIds, type, status, rows, page: the store's orders of that type and status
		backend.on("/order/getOrder.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				JSONObject store = call.store("storeIds");
				List<JSONObject> found = new ArrayList<JSONObject>();
				JSONArray orders = backend.list("orders");
				for (int i = 0; i < orders.length(); i++) {
					JSONObject order = orders.getJSONObject(i);
					if (order.getString("storeId").equals(store.getString("id"))
							&& order.getString("type").equals(call.get("type"))
							&& (call.get("status").isEmpty() || order.getString("status").equals(call.get("status")))) {
						found.add(copy(order, "id", "orderNumber", "customerId", "name", "phone", "photo",
								"carNumber", "orderTime", "overbooking", "status"));
					}
				}
				return call.pageReply(found);
			}
		});
		// orderNumber, status
		backend.on("/order/updateOrder.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				JSONObject order = backend.find("orders", "orderNumber", call.get("orderNumber"));
				if (order == null) {
					return Backend.state("-1");
				}
				order.put("status", status(call));
				return Backend.state("1");
			}
		});
		// storeIds, status: the open orders of that status near the store; x, y: where the store is;
		// each row's status is 0 when this store has grabbed the order, else 1
		backend.on("/order/findOrder.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				JSONObject store = call.store("storeIds");
				JSONArray found = new JSONArray();
				JSONArray orders = backend.list("orders");
				for (int i = 0; i < orders.length(); i++) {
					JSONObject order = orders.getJSONObject(i);
					if (order.getString("storeId").isEmpty() && order.getString("status").equals(call.get("status"))
							&& distance(store, order) <= NEAR) {
						found.put(new JSONObject().put("status", grabbedBy(order, store) ? 0 : 1)
								.put("o", copy(order, "orderNumber", "customerId", "name", "carNumber", "orderTime",
										"overbooking", "status", "x", "y")));
					}
				}
				if (found.length() == 0) {
					return Backend.state("-1");
				}
				return Backend.state("1").put("x", store.getDouble("longitude")).put("y", store.getDouble("latitude"))
						.put("rows", Backend.encrypt(found.toString()));
			}
		});
		// storeIds, customerIds (DES), orderNumber, distance: the store offers to wash the customer's car
		backend.on("/order/grab.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				JSONObject store = call.store("storeIds");
				JSONObject order = backend.find("orders", "orderNumber", call.get("orderNumber"));
				if (order == null || !order.getString("storeId").isEmpty() || order.getInt("status") != 1
						|| !order.getString("customerId").equals(call.des("customerIds")) || grabbedBy(order, store)) {
					return Backend.state("-1");
				}
				order.getJSONArray("grabs").put(new JSONObject().put("storeId", store.getString("id"))
						.put("distance", call.getInt("distance", 0)));
				return Backend.state("1");
			}
		});
		// ids, rows, page: the service and goods orders of the store
		backend.on("/io/findAll.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				call.checkKey();
				JSONObject store = call.store("ids");
				List<JSONObject> found = new ArrayList<JSONObject>();
				JSONArray orders = backend.list("serviceOrders");
				for (int i = 0; i < orders.length(); i++) {
					JSONObject order = orders.getJSONObject(i);
					if (order.getString("storeId").equals(store.getString("id"))) {
						found.add(copy(order, "number", "itemsName", "integral", "carNumber", "status", "tiems"));
					}
				}
				return call.pageReply(found);
			}
		});
	}

	private static int status(Backend.Call call) throws Backend.Refused {
		int status = call.getInt("status", -1);
		if (status < 0 || status > 4) {
			throw new Backend.Refused("0");
		}
		return status;
	}

	private static JSONObject copy(JSONObject from, String... names) throws Exception {
		JSONObject to = new JSONObject();
		for (String name : names) {
			to.put(name, from.get(name));
		}
		return to;
	}

	private static boolean grabbedBy(JSONObject order, JSONObject store) throws Exception {
		JSONArray grabs = order.getJSONArray("grabs");
		for (int i = 0; i < grabs.length(); i++) {
			if (grabs.getJSONObject(i).getString("storeId").equals(store.getString("id"))) {
				return true;
			}
		}
		return false;
	}

	/** Metres between the store and the customer of an order (haversine). */
	static double distance(JSONObject store, JSONObject order) throws Exception {
		double lat1 = Math.toRadians(store.getDouble("latitude"));
		double lat2 = Math.toRadians(order.getDouble("y"));
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(order.getDouble("x") - store.getDouble("longitude"));
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6378137 * Math.asin(Math.sqrt(h));
	}
}
