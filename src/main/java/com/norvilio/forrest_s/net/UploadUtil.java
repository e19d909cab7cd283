package com.norvilio.forrest_s.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

/**
 * 表单提交：无文件时为普通表单，有文件时为multipart（文件Map的key即文件名）
 */
public class UploadUtil {

	private static final String CHARSET = "UTF-8";
	private static final String LINE_END = "\r\n";

	public static String post(String url, Map<String, Object> params, Map<String, File> files) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Charset", CHARSET);
		try {
			if (files == null || files.isEmpty()) {
				StringBuilder body = new StringBuilder();
				if (params != null) {
					for (Map.Entry<String, Object> entry : params.entrySet()) {
						if (body.length() > 0) {
							body.append('&');
						}
						body.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=')
								.append(URLEncoder.encode(String.valueOf(entry.getValue()), CHARSET));
					}
				}
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
				OutputStream out = conn.getOutputStream();
				out.write(body.toString().getBytes(CHARSET));
				out.close();
			} else {
				String boundary = UUID.randomUUID().toString();
				conn.setRequestProperty("Content-Type", "multipart/form-data; charset=" + CHARSET + "; boundary=" + boundary);
				OutputStream out = conn.getOutputStream();
				if (params != null) {
					for (Map.Entry<String, Object> entry : params.entrySet()) {
						out.write(("--" + boundary + LINE_END
								+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END
								+ "Content-Type: text/plain; charset=" + CHARSET + LINE_END + LINE_END
								+ entry.getValue() + LINE_END).getBytes(CHARSET));
					}
				}
				for (Map.Entry<String, File> file : files.entrySet()) {
					out.write(("--" + boundary + LINE_END
							+ "Content-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\""
							+ file.getKey() + "\"" + LINE_END
							+ "Content-Type: application/octet-stream" + LINE_END + LINE_END).getBytes(CHARSET));
					InputStream in = new FileInputStream(file.getValue());
					copy(in, out);
					in.close();
					out.write(LINE_END.getBytes(CHARSET));
				}
				out.write(("--" + boundary + "--" + LINE_END).getBytes(CHARSET));
				out.close();
			}
			if (conn.getResponseCode() != 200) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			copy(in, result);
			in.close();
			return result.toString(CHARSET);
		} finally {
			conn.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}
}
