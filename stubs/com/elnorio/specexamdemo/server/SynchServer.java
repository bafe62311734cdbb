/*
 * Small working replacement for the app's sync server (not at hand), keeping each account's
 * uploaded progress: "info" answers [num, time] (num -1 while nothing is stored), "put" stores the
 * uploaded progress and answers [num, time, progress] with num counted up, "get" answers
 * [num, time, progress] of what is stored, or an error when there is none.
 */
package com.elnorio.specexamdemo.server;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class SynchServer extends RpcServer {

	private static class Stored {
		long num = -1, time;
		String progress;
	}

	private final Map<String, Stored> accounts = new HashMap<String, Stored>();

	public SynchServer(int port) {
		super(port);
	}

	@Override
	protected Object handle(String method, JsonObject params, String account, String file) {
		if (account == null) throw new IllegalArgumentException("Utente sconosciuto");
		Stored s = accounts.containsKey(account) ? accounts.get(account) : new Stored();
		switch (method) {
			case "info":
				return new Object[] { s.num, s.time };
			case "put":
				if (file == null) throw new IllegalArgumentException("Nessun dato inviato");
				s.num++;
				s.time = System.currentTimeMillis();
				s.progress = file;
				accounts.put(account, s);
				return new Object[] { s.num, s.time, s.progress };
			case "get":
				if (s.progress == null) throw new IllegalArgumentException("Nessun dato sul server");
				return new Object[] { s.num, s.time, s.progress };
			default:
				throw new IllegalArgumentException("Metodo sconosciuto: " + method);
		}
	}
}
