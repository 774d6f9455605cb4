package com.ixdavan.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the maker's music web service, which can't be had here. It answers the XML queries
 * the library posts (REGISTER, ALBUM_SEARCH, ALBUM_FETCH, LYRIC_SEARCH, ALBUM_FINGERPRINT) from
 * the invented albums of catalogue.xml, and serves the review, biography and image URLs it hands
 * out. Fingerprint queries are compared with the reference fingerprints its starter adds through
 * addReference, the way the stand-in fingerprint is made: 32-bit words, a match where the bit
 * error rate at some offset is below MATCH_THRESHOLD.
 */
public class StandInWebService {
	static final double MATCH_THRESHOLD = 0.35;
	/** milliseconds of audio between two fingerprint words: 125 samples at 8000 Hz */
	static final double MS_PER_WORD = 15.625;
	private static final String PATH = "/webapi/xml/1.0/";
	private static final Pattern FP_BLOCK = Pattern.compile("<FP_BLOCK[^>]*>([0-9a-f]*)</FP_BLOCK>");

	private final Set<String> clients;
	private final Set<String> users = ConcurrentHashMap.newKeySet();
	private final Map<String, int[]> references = new ConcurrentHashMap<>();
	private final List<Element> albums = new ArrayList<>();
	private HttpServer server;
	private String base;

	/** @param clientIds the client ids registration accepts */
	public StandInWebService(String... clientIds) throws Exception {
		clients = new HashSet<>(Arrays.asList(clientIds));
		try (InputStream in = StandInWebService.class.getResourceAsStream("/standin/catalogue.xml")) {
			Element catalogue = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			albums.addAll(children(catalogue, "ALBUM"));
		}
	}

	/** Starts on 127.0.0.1 at a free port; returns the host:port for webservices.hostname. */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
		String hostPort = "127.0.0.1:" + server.getAddress().getPort();
		base = "http://" + hostPort;
		return hostPort;
	}

	public void stop() {
		server.stop(0);
	}

	/** Takes the words of every FP_BLOCK of a fingerprint the library made as the track's reference. */
	public void addReference(String trackId, String fingerprintXml) {
		references.put(trackId, words(fingerprintXml));
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (exchange.getRequestMethod().equals("POST") && path.equals(PATH)) {
				String query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				reply(exchange, 200, "text/xml", answer(query).getBytes(StandardCharsets.UTF_8));
			} else if (exchange.getRequestMethod().equals("GET") && path.startsWith("/content/")) {
				byte[] content = content(path.substring("/content/".length()));
				reply(exchange, content == null ? 404 : 200, "application/octet-stream", content == null ? new byte[0] : content);
			} else {
				reply(exchange, 404, "text/plain", new byte[0]);
			}
		} catch (Exception e) {
			reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** review/ID and biography/ID give the album's text; image/ID-cover and image/ID-artist its images */
	private byte[] content(String what) throws IOException {
		String[] parts = what.split("/", 2);
		if (parts.length == 2 && parts[0].equals("image")) {
			try (InputStream in = StandInWebService.class.getResourceAsStream("/standin/" + parts[1] + ".png")) {
				return in == null ? null : in.readAllBytes();
			}
		}
		Element album = parts.length == 2 ? album(parts[1]) : null;
		String tag = parts[0].equals("review") ? "REVIEW" : parts[0].equals("biography") ? "BIOGRAPHY" : null;
		if (album == null || tag == null || children(album, tag).isEmpty())
			return null;
		return text(album, tag).getBytes(StandardCharsets.UTF_8);
	}

	String answer(String queryXml) throws Exception {
		Element queries = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(queryXml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		Element query = children(queries, "QUERY").get(0);
		String cmd = query.getAttribute("CMD");
		if (cmd.equals("REGISTER")) {
			if (!clients.contains(text(query, "CLIENT")))
				return error("Missing or bad CLIENT information.");
			String user = "U" + users.size() + "-" + Long.toHexString(System.nanoTime());
			users.add(user);
			return "<RESPONSES><RESPONSE STATUS=\"OK\"><USER>" + user + "</USER></RESPONSE></RESPONSES>";
		}
		List<Element> auth = children(queries, "AUTH");
		if (auth.isEmpty() || !clients.contains(text(auth.get(0), "CLIENT")))
			return error("Missing or bad CLIENT information.");
		if (!users.contains(text(auth.get(0), "USER")))
			return error("Missing or bad USER information.");

		Options options = new Options(query);
		StringBuilder out = new StringBuilder();
		if (cmd.equals("ALBUM_SEARCH")) {
			String artist = textOfType(query, "ARTIST"), title = textOfType(query, "ALBUM_TITLE"), track = textOfType(query, "TRACK_TITLE");
			for (Element album : albums) {
				if (!contains(text(album, "ARTIST"), artist) || !contains(text(album, "TITLE"), title))
					continue;
				List<Element> tracks = new ArrayList<>();
				for (Element t : children(album, "TRACK"))
					if (contains(text(t, "TITLE"), track))
						tracks.add(t);
				if (!tracks.isEmpty())
					appendAlbum(out, album, tracks, options, null);
			}
		} else if (cmd.equals("ALBUM_FETCH")) {
			String id = text(query, "GN_ID");
			for (Element album : albums) {
				if (text(album, "GN_ID").equals(id))
					appendAlbum(out, album, children(album, "TRACK"), options, null);
				for (Element t : children(album, "TRACK"))
					if (text(t, "GN_ID").equals(id))
						appendAlbum(out, album, List.of(t), options, null);
			}
		} else if (cmd.equals("LYRIC_SEARCH")) {
			String artist = textOfType(query, "ARTIST"), fragment = textOfType(query, "LYRIC_FRAGMENT");
			for (Element album : albums)
				for (Element t : children(album, "TRACK"))
					if (contains(text(album, "ARTIST"), artist) && contains(text(t, "LYRICS"), fragment))
						out.append("<LYRIC><GN_ID>").append(esc(text(t, "GN_ID"))).append("</GN_ID><ARTIST>")
								.append(esc(text(album, "ARTIST"))).append("</ARTIST><TITLE>").append(esc(text(t, "TITLE")))
								.append("</TITLE><ALBUM>").append(esc(text(album, "TITLE"))).append("</ALBUM></LYRIC>");
		} else if (cmd.equals("ALBUM_FINGERPRINT")) {
			matchFingerprint(out, query, options);
		} else {
			return error("Unknown command " + cmd);
		}
		if (out.length() == 0)
			return "<RESPONSES><RESPONSE STATUS=\"NO_MATCH\"/></RESPONSES>";
		return "<RESPONSES><RESPONSE STATUS=\"OK\">" + out + "</RESPONSE></RESPONSES>";
	}

	/** the best reference below the threshold, at its best offset; nothing when none is */
	private void matchFingerprint(StringBuilder out, Element query, Options options) {
		Element fingerprint = children(query, "FINGERPRINT").get(0);
		String data = text(fingerprint, "DATA");
		int[] words = fingerprint.getAttribute("ALGORITHM").equals("Philips") ? words(data) : hexWords(data.trim());
		double best = MATCH_THRESHOLD;
		String bestTrack = null;
		int bestOffset = 0;
		for (Map.Entry<String, int[]> reference : references.entrySet()) {
			int[] ref = reference.getValue();
			for (int offset = 0; words.length > 0 && offset + words.length <= ref.length; offset++) {
				long bits = 0;
				for (int i = 0; i < words.length; i++)
					bits += Integer.bitCount(words[i] ^ ref[offset + i]);
				double ber = bits / (32.0 * words.length);
				if (ber < best) {
					best = ber;
					bestTrack = reference.getKey();
					bestOffset = offset;
				}
			}
		}
		for (Element album : albums)
			for (Element t : children(album, "TRACK"))
				if (text(t, "GN_ID").equals(bestTrack))
					appendAlbum(out, album, List.of(t), options, options.matchedPosition ? Math.round(bestOffset * MS_PER_WORD) : null);
	}

	private void appendAlbum(StringBuilder out, Element album, List<Element> tracks, Options options, Long position) {
		String id = text(album, "GN_ID");
		out.append("<ALBUM>");
		for (String tag : new String[] { "GN_ID", "ARTIST", "TITLE", "PKG_LANG", "DATE" })
			copy(out, album, tag, Integer.MAX_VALUE);
		copy(out, album, "GENRE", options.level("GENRE"));
		if (options.extended("ARTIST_OET"))
			for (String tag : new String[] { "ARTIST_ORIGIN", "ARTIST_ERA", "ARTIST_TYPE" })
				copy(out, album, tag, options.level(tag));
		if (options.extended("LINK"))
			copy(out, album, "XID", Integer.MAX_VALUE);
		out.append("<TRACK_COUNT>").append(children(album, "TRACK").size()).append("</TRACK_COUNT>");
		if (options.extended("REVIEW"))
			url(out, "REVIEW", "review/" + id);
		if (options.extended("ARTIST_BIOGRAPHY"))
			url(out, "ARTIST_BIOGRAPHY", "biography/" + id);
		if (options.extended("ARTIST_IMAGE"))
			url(out, "ARTIST_IMAGE", "image/" + id + "-artist");
		if (options.coverArt)
			url(out, "COVERART", "image/" + id + "-cover");
		for (Element track : tracks) {
			out.append("<TRACK>");
			for (String tag : new String[] { "TRACK_NUM", "GN_ID", "TITLE" })
				copy(out, track, tag, Integer.MAX_VALUE);
			if (options.extended("MOOD"))
				copy(out, track, "MOOD", options.level("MOOD"));
			if (options.extended("TEMPO"))
				copy(out, track, "TEMPO", options.level("TEMPO"));
			if (options.extended("LINK"))
				copy(out, track, "XID", Integer.MAX_VALUE);
			if (position != null) {
				out.append("<MATCHED_POSITION>").append(position).append("</MATCHED_POSITION>");
				copy(out, track, "DURATION", Integer.MAX_VALUE);
			}
			out.append("</TRACK>");
		}
		out.append("</ALBUM>");
	}

	private void url(StringBuilder out, String type, String path) {
		out.append("<URL TYPE=\"").append(type).append("\">").append(base).append("/content/").append(path).append("</URL>");
	}

	/** copies the element's children named tag whose ORD, where they have one, is at most maxLevel */
	private static void copy(StringBuilder out, Element from, String tag, int maxLevel) {
		for (Element e : children(from, tag)) {
			String ord = e.getAttribute("ORD");
			if (!ord.isEmpty() && Integer.parseInt(ord) > maxLevel)
				continue;
			out.append('<').append(tag);
			for (String attribute : new String[] { "ORD", "ID", "DATASOURCE" })
				if (e.hasAttribute(attribute))
					out.append(' ').append(attribute).append("=\"").append(esc(e.getAttribute(attribute))).append('"');
			out.append('>').append(esc(e.getTextContent())).append("</").append(tag).append('>');
		}
	}

	/** what the query's OPTIONs and MODE ask for */
	private static class Options {
		final Set<String> extended = new HashSet<>();
		final Map<String, Integer> levels = new ConcurrentHashMap<>();
		boolean coverArt, matchedPosition;

		Options(Element query) {
			for (Element option : children(query, "OPTION")) {
				String parameter = text(option, "PARAMETER"), value = text(option, "VALUE");
				if (parameter.equals("SELECT_EXTENDED"))
					extended.addAll(Arrays.asList(value.split(",")));
				else if (parameter.equals("SELECT_DETAIL"))
					for (String detail : value.split(","))
						levels.put(detail.split(":")[0], Integer.parseInt(detail.split(":")[1].replace("LEVEL", "")));
				else if (parameter.equals("RETURN_COVER"))
					coverArt |= value.equals("YES");
				else if (parameter.equals("RETURN_MATCHED_POSITION"))
					matchedPosition = value.equals("YES");
			}
			coverArt |= extended.contains("COVER") || (!children(query, "MODE").isEmpty() && text(query, "MODE").endsWith("_COVER"));
		}

		boolean extended(String what) {
			return extended.contains(what);
		}

		int level(String what) {
			return levels.getOrDefault(what, 1);
		}
	}

	private Element album(String id) {
		for (Element album : albums)
			if (text(album, "GN_ID").equals(id))
				return album;
		return null;
	}

	private static int[] words(String fingerprintXml) {
		StringBuilder hex = new StringBuilder();
		Matcher m = FP_BLOCK.matcher(fingerprintXml);
		while (m.find())
			hex.append(m.group(1));
		return hexWords(hex.toString());
	}

	private static int[] hexWords(String hex) {
		int[] words = new int[hex.length() / 8];
		for (int i = 0; i < words.length; i++)
			words[i] = (int) Long.parseLong(hex.substring(i * 8, i * 8 + 8), 16);
		return words;
	}

	private static boolean contains(String text, String part) {
		return part.isEmpty() || text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
	}

	private static String error(String message) {
		return "<RESPONSES><RESPONSE STATUS=\"ERROR\"/><MESSAGE>" + esc(message) + "</MESSAGE></RESPONSES>";
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> found = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(tag))
				found.add((Element) n);
		return found;
	}

	private static String text(Element parent, String tag) {
		List<Element> found = children(parent, tag);
		return found.isEmpty() ? "" : found.get(0).getTextContent();
	}

	private static String textOfType(Element query, String type) {
		for (Element e : children(query, "TEXT"))
			if (e.getAttribute("TYPE").equals(type))
				return e.getTextContent().trim();
		return "";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
