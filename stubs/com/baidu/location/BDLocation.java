// Stand-in for the location SDK (com.baidu.location): one fix, with the names the geocoder gave
// (null when it gave none). See LocationClient.
package com.baidu.location;

public class BDLocation {

	private final double latitude;
	private final double longitude;
	private String province;
	private String city;
	private String district;

	BDLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	void setAddress(String province, String city, String district) {
		this.province = province;
		this.city = city;
		this.district = district;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}
}
