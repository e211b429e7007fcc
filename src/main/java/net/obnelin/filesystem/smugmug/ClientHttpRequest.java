/*
 * Builds a multipart/form-data POST in memory. The constructor opens the connection and puts the
 * boundary in the Content-Type header. Each setParameter appends one part to the body buffer. post
 * appends the closing boundary, sends the buffer and returns the response stream, so every part
 * must be added before post, and post can run only once.
 */
package net.obnelin.filesystem.smugmug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A multipart/form-data HTTP POST: one part per parameter, file parts carrying their file name and
 * content.
 */
public class ClientHttpRequest {
	private static final String CRLF = "\r\n";

	private HttpURLConnection connection;
	/**
	 * Built once from the clock in hex, and used both in the header and in every part, so it must
	 * not change after the constructor.
	 */
	private String boundary = "----------" + Long.toString(System.currentTimeMillis(), 16);
	/**
	 * Holds the whole body, file contents included, until post sends it.
	 */
	private ByteArrayOutputStream body = new ByteArrayOutputStream();

	public ClientHttpRequest(URL url) throws IOException {
		connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
	}

	private void writePartHeader(String name, String fileName) throws IOException {
		StringBuffer header = new StringBuffer("--").append(boundary).append(CRLF);
		header.append("Content-Disposition: form-data; name=\"").append(name).append('"');
		if (fileName != null) {
			// The CRLF ends the disposition line here because a Content-Type line follows; a plain
			// part gets its line end from the blank-line CRLFs below.
			header.append("; filename=\"").append(fileName).append('"').append(CRLF);
			header.append("Content-Type: application/octet-stream");
		}
		header.append(CRLF).append(CRLF);
		body.write(header.toString().getBytes("UTF-8"));
	}

	public void setParameter(String name, String value) throws IOException {
		writePartHeader(name, null);
		body.write(value.getBytes("UTF-8"));
		body.write(CRLF.getBytes("UTF-8"));
	}

	/**
	 * Writes value.toString(), so a null value throws a NullPointerException before anything is
	 * written.
	 */
	public void setParameter(String name, Object value) throws IOException {
		setParameter(name, value.toString());
	}

	public void setParameter(String name, File file) throws IOException {
		writePartHeader(name, file.getName());
		InputStream in = new FileInputStream(file);
		try {
			in.transferTo(body);
		} finally {
			// Closed in finally, so the file handle is released even when copying fails.
			in.close();
		}
		body.write(CRLF.getBytes("UTF-8"));
	}

	/**
	 * Sends the request and returns the response body.
	 */
	public InputStream post() throws IOException {
		// The final delimiter carries a trailing "--", which ends the multipart body.
		body.write(("--" + boundary + "--" + CRLF).getBytes("UTF-8"));
		OutputStream out = connection.getOutputStream();
		body.writeTo(out);
		out.close();
		// HttpURLConnection throws an IOException here for an error status rather than returning
		// the error body.
		return connection.getInputStream();
	}
}
