/*
 * Small working replacement for the app's own JSON-RPC servers (not at hand), listening on
 * 127.0.0.1 only: NanoHTTPD takes the POST, its form fields and its multipart file; the field
 * "jrpc" holds {"method","params","id"}, "token" the caller's AuthToken JSON and, for sync put and
 * get, the part "file" the uploaded progress. The reply is {"error": null or a message, "id": the
 * request's id, "result": ...}.
 */
package com.elnorio.specexamdemo.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public abstract class RpcServer extends NanoHTTPD {
	protected static final Gson gson = new GsonBuilder().serializeNulls().create();

	protected RpcServer(int port) {
		super("127.0.0.1", port);
	}

	/** The address to give the app's url setting. */
	public String url() {
		return "http://127.0.0.1:" + getListeningPort() + "/";
	}

	/**
	 * Answers one call. account is the caller's from its token, or null without a token; file is
	 * the uploaded part's text, or null. A thrown exception's message is the reply's error.
	 */
	protected abstract Object handle(String method, JsonObject params, String account, String file) throws Exception;

	@Override
	public Response serve(IHTTPSession session) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("error", null);
		reply.put("id", 0);
		try {
			Map<String, String> files = new HashMap<String, String>();
			session.parseBody(files);
			JsonObject call = JsonParser.parseString(field(session, files, "jrpc")).getAsJsonObject();
			reply.put("id", call.get("id").getAsInt());
			String token = field(session, files, "token");
			String account = token == null ? null : JsonParser.parseString(token).getAsJsonObject().get("account").getAsString();
			String file = field(session, files, "file");
			JsonObject params = call.has("params") && call.get("params").isJsonObject() ? call.getAsJsonObject("params") : new JsonObject();
			synchronized (this) {
				reply.put("result", handle(call.get("method").getAsString(), params, account, file));
			}
		} catch (Exception e) {
			reply.put("error", String.valueOf(e.getMessage()));
		}
		return newFixedLengthResponse(Response.Status.OK, "application/json", gson.toJson(reply));
	}

	/** A form field, or a multipart part (NanoHTTPD keeps a part with a content type as a file). */
	private static String field(IHTTPSession session, Map<String, String> files, String name) throws IOException {
		if (files.containsKey(name)) return new String(Files.readAllBytes(Paths.get(files.get(name))), StandardCharsets.UTF_8);
		return session.getParms().get(name);
	}

	/** Starts the stats server and the sync server on the ports given (default 8081 and 8082). */
	public static void main(String[] args) throws IOException {
		RpcServer stats = new StatsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
		RpcServer synch = new SynchServer(args.length > 1 ? Integer.parseInt(args[1]) : 8082);
		stats.start(SOCKET_READ_TIMEOUT, false);
		synch.start(SOCKET_READ_TIMEOUT, false);
		System.out.println("stats server: " + stats.url() + "\nsync server:  " + synch.url());
	}
}
