/*
 * Stand-in for the outside traffic-violation query service that MainActivity asks (it can't be had):
 * a small working replacement served by the backend replacement under /violation/query.do. Its cars
 * and their violations are the "violationCars" of data/violations.json. A query (city, hphm = plate,
 * engineno, classno = frame number) matches a car when the plate and both numbers are the ones it
 * holds; the reply lists that car's violations in the city asked about.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

class ViolationApi {

	static void register(final Backend backend) {
		backend.on("/violation/query.do", new Backend.Endpoint() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				String plate = call.get("hphm").trim();
				if (plate.length() < 2) {
					return reply("201", "车牌号码不能为空");
				}
				JSONArray cars = backend.list("violationCars");
				for (int i = 0; i < cars.length(); i++) {
					JSONObject car = cars.getJSONObject(i);
					if (car.getString("hphm").equalsIgnoreCase(plate)
							&& car.getString("engineno").equalsIgnoreCase(call.get("engineno").trim())
							&& car.getString("classno").equalsIgnoreCase(call.get("classno").trim())) {
						JSONArray lists = new JSONArray();
						JSONArray violations = car.getJSONArray("violations");
						for (int j = 0; j < violations.length(); j++) {
							if (violations.getJSONObject(j).getString("city").equals(call.get("city"))) {
								lists.put(violations.getJSONObject(j));
							}
						}
						return reply("200", "查询成功").put("result",
								new JSONObject().put("hphm", car.getString("hphm")).put("lists", lists));
					}
				}
				return reply("203", "车辆信息不符，请核对车牌、发动机号和车架号");
			}
		});
	}

	private static JSONObject reply(String code, String reason) throws Exception {
		return new JSONObject().put("resultcode", code).put("reason", reason);
	}
}
