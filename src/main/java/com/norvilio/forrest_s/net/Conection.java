/*
 * Shares one lazily built HttpClient across the app and posts form-encoded parameters through it.
 * httpJson gets the client from getHttpClient, sends a UTF-8 form POST and turns the reply into a
 * string, null or a fixed failure marker.
 */
package com.norvilio.forrest_s.net;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 网络连接（单例模式）
 * 
 */

public class Conection {

	public static HttpClient client;// 单例

	/**
	 * 创建Httpclient对象
	 * 
	 * @return 共享的HttpClient实例
	 */
	public synchronized static HttpClient getHttpClient() {
		// The method is synchronized on the class, so concurrent first calls build only one
		// client, and every later call returns that same instance.
		if (null == client) {
			HttpParams httpParams = new BasicHttpParams();
			// 从连接池获取连接的超时时间及同时维护的最大连接数
			ConnManagerParams.setTimeout(httpParams, 5000);
			ConnManagerParams.setMaxTotalConnections(httpParams, 10);
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);// timeoutConnection:连接时的超时时间
			// The pooling connection manager lets several threads run requests on this one client
			// at once.
			client = new DefaultHttpClient(new PoolingClientConnectionManager(), httpParams);// 连接池，可同时发起多个请求
		}
		return client;

	}

	/**
	 * 以Post方式传递Json数据
	 * 
	 * @param url
	 *            put 接口的路径
	 * @param nameValuePair
	 *            参数
	 * 
	 * @return 响应内容，状态码非200时为null，出错时为"{state:\"0\"}"
	 */
	public static String httpJson(String url, List<NameValuePair> nameValuePair) {
		String result = null;
		HttpClient httpClient = getHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));// 设置字符集
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// Only status 200 reads the body. Any other status leaves result null, which callers
			// must tell apart from the failure marker below.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
			}
			httpPost.abort();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			result = "{state:\"0\"}";
		} catch (IOException e) {
			e.printStackTrace();
			result = "{state:\"0\"}";
		}
		return result;
	}
}
