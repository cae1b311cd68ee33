/*
 * Part of the galnofen SDK's server stand-in (see GalnofenServer): the crash server the NDK crash
 * reporter uploads to (envars ndkcrashreporter.endpoint, path /crash on this server). It takes a
 * multipart/form-data POST and keeps each upload's form fields and its file part
 * (upload_file_minidump, the zipped dump), in memory and printed as a line, so a run can read
 * what arrived.
 */
package galnofen.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CrashUploads implements HttpHandler {
	/** One upload: its form fields, and the file part's name and bytes. */
	public static class Upload {
		public final Map<String, String> fields = new TreeMap<String, String>();
		public String fileName;
		public byte[] file;
	}

	private static final Pattern DISPOSITION = Pattern
			.compile("Content-Disposition: form-data; name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");

	public final List<Upload> uploads = new CopyOnWriteArrayList<Upload>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Upload upload = read(exchange);
		if (upload != null) {
			uploads.add(upload);
			System.out.println("crash upload " + upload.fields + " " + upload.fileName + " ("
					+ (upload.file == null ? 0 : upload.file.length) + " bytes)");
		}
		exchange.sendResponseHeaders(upload == null ? 400 : 200, -1);
		exchange.close();
	}

	/** A multipart/form-data POST split by the boundary its Content-Type names; null for any other request. */
	static Upload read(HttpExchange exchange) throws IOException {
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		if (!"POST".equals(exchange.getRequestMethod()) || !type.contains("boundary=")) {
			return null;
		}
		// ISO-8859-1 keeps one char per byte, so the file part comes back unchanged
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Upload upload = new Upload();
		for (String part : body.split("\r\n--" + type.substring(type.indexOf("boundary=") + 9))) {
			int end = part.indexOf("\r\n\r\n");
			Matcher m = DISPOSITION.matcher(part);
			if (end < 0 || !m.find() || m.start() > end) {
				continue;
			}
			byte[] content = part.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1);
			if (m.group(3) != null) {
				upload.fileName = m.group(3);
				upload.file = content;
			} else {
				upload.fields.put(m.group(1), new String(content, StandardCharsets.UTF_8));
			}
		}
		return upload;
	}
}
