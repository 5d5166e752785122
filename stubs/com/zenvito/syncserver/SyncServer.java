/*
 * Replacement for the sync server (which cannot be had here): a small HTTP server on 127.0.0.1 that
 * answers the paths the app calls, from the data folder it is given at start:
 *   users.tsv        name, password, verified kind (1 = subscriber), lifetime 0/1, unlimited lists 0/1
 *   discussions.tsv  word ID, number of discussions
 *   audio/ID.mp3     a word's audio
 *   hanzi/, decomp/  the files of the versioned assets hanzi.mp3 and decomp.mp3, served as .tar.gz
 * Start it with `java ... com.zenvito.syncserver.SyncServer DATA_FOLDER`, or from a test with start().
 */
package com.zenvito.syncserver;

import com.quanetia.zenvito.shared.utils.TCStringUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.xeustechnologies.jtar.TarEntry;
import org.xeustechnologies.jtar.TarOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

public class SyncServer
{
	private final File data;
	private final Map<String, String[]> users = new HashMap<>();
	private final Map<String, String> discussionCounts = new HashMap<>();
	private HttpServer server;

	public SyncServer(File data) throws IOException
	{
		this.data = data;
		for (String[] user : rows("users.tsv"))
			users.put(user[0], user);
		for (String[] count : rows("discussions.tsv"))
			discussionCounts.put(count[0], count[1]);
	}

	// the server's address, such as http://127.0.0.1:40123
	public String start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/v1/synch/search.php", exchange -> reply(exchange, 200, (now() + "\tOK\n").getBytes(StandardCharsets.UTF_8)));
		server.createContext("/v1/account/details.php", this::accountDetails);
		server.createContext("/v1/discussions/counts.php", this::discussionCounts);
		server.createContext("/v1/audio/get.php", this::audio);
		server.createContext("/v1/assets/", this::asset);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	// the app's auth: the user's name, and the hash of the password with the server's date
	private void accountDetails(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = query(exchange);
		String[] user = users.get(query.getOrDefault("as", ""));
		String date = query.getOrDefault("date", "");
		if (user == null || !TCStringUtils.hashTwoStringsForServer(user[1], date).equals(query.get("auth")))
		{
			reply(exchange, 200, (date + "\tAUTHENTICATION FAILED\n").getBytes(StandardCharsets.UTF_8));
			return;
		}
		String details = "verifiedKind\t" + user[2] + "\nlifetime\t" + user[3] + "\nunlimitedLists\t" + user[4] + "\n";
		reply(exchange, 200, details.getBytes(StandardCharsets.UTF_8));
	}

	private void discussionCounts(HttpExchange exchange) throws IOException
	{
		StringBuilder lines = new StringBuilder();
		for (String wordID : query(exchange).getOrDefault("ids", "").split(","))
			if (!wordID.isEmpty())
				lines.append(wordID).append('\t').append(discussionCounts.getOrDefault(wordID, "0")).append('\n');
		reply(exchange, 200, lines.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void audio(HttpExchange exchange) throws IOException
	{
		File file = new File(data, "audio/" + query(exchange).getOrDefault("id", "").replaceAll("\\D", "") + ".mp3");
		if (file.isFile())
			reply(exchange, 200, Files.readAllBytes(file.toPath()));
		else
			reply(exchange, 404, new byte[0]);
	}

	// hanzi.mp3 is the folder hanzi/ as a compressed tar
	private void asset(HttpExchange exchange) throws IOException
	{
		String name = exchange.getRequestURI().getPath().substring("/v1/assets/".length());
		File folder = new File(data, name.replaceAll("\\..*", ""));
		File[] files = folder.listFiles();
		if (files == null)
		{
			reply(exchange, 404, new byte[0]);
			return;
		}
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		try (TarOutputStream tar = new TarOutputStream(new GZIPOutputStream(archive)))
		{
			for (File file : files)
			{
				tar.putNextEntry(new TarEntry(file, file.getName()));
				tar.write(Files.readAllBytes(file.toPath()));
			}
		}
		reply(exchange, 200, archive.toByteArray());
	}

	private List<String[]> rows(String name) throws IOException
	{
		return Files.readAllLines(new File(data, name).toPath(), StandardCharsets.UTF_8).stream()
				.filter(line -> !line.trim().isEmpty()).map(line -> line.split("\t")).toList();
	}

	private static Map<String, String> query(HttpExchange exchange)
	{
		Map<String, String> values = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null)
			for (String pair : query.split("&"))
			{
				int equals = pair.indexOf('=');
				if (equals > 0)
					values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		return values;
	}

	private static String now()
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException
	{
		exchange.getRequestBody().readAllBytes();
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException
	{
		System.out.println(new SyncServer(new File(args.length > 0 ? args[0] : "stubs/syncserver-data")).start());
	}
}
