package com.elnorio.abcde.services.rpc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elnorio.abcde.net.Net;
import com.elnorio.abcde.net.Params;

import java.io.File;

/**
 * Il client JSON RPC
 */
public class JsonRPC {
	
	protected String url;
	protected Params prms;
	
	/**
	 * Costruisce il cliente JSON RPC che andrà a chiamare l'URL
	 */
	public JsonRPC(String where) {
		this.url = where;
		this.prms = new Params();
	}

	/**
	 * Costruisce il cliente JSON RPC che andrà a chiamare l'URL
	 */
	public JsonRPC(String where, Params prms) {
		this.url = where;
		this.prms = prms;
	}
	
	/**
	 * Richiama il metodo specificato, passandogli i parametri
	 * @param method il metodo
	 * @param params i parametri
	 * @return la risposta
	 */
	public JsonResponse call(String method, Params params) {
		return call(method, null, params);
	}
	
	public JsonResponse call(String method, Integer reqid, Params params) {
		return call(method, reqid, params, null, null);
	}

	/**
	 * Richiama il metodo specificato, passandogli i parametri con l'inc. di un file
	 * @param method il metodo
	 * @param reqid id della richiesta
	 * @param params parametri della rpc
	 * @param filevar nome della var della POST che riceve il file
	 * @param file il file da inviare
	 * @return la risposta
	 */
	public JsonResponse call(String method, Integer reqid, Params params, String filevar, File file) {
		JsonResponse res = new JsonResponse();
		if (reqid != null)
			res.id = reqid;
		// Preset so that a call with no response (Net.Http returns null) reports "IO Error"; parse
		// replaces it when a reply arrives.
		res.error = "IO Error";
		JsonRequest req = new JsonRequest(reqid);
		// params must not be null, since toMap is called on it without a check.
		req.params = params.toMap();
		req.method = method;
		// The request travels in the post fields under "jrpc", next to whatever prms already
		// holds.
		prms.putJson("jrpc", req);
		String myres;
		
		if (filevar == null)
			myres = Net.Http.getUrlPost(url, prms);
		else 
			myres = Net.Http.getUrlPostFile(url, filevar, file, prms);
		
		if (myres != null) {
			res.parse(myres);
		}
		
		return res;
	}
	
	/**
	 * Rappresenta una richiesta JSON-RPC
	 */
	public static class JsonRequest {
		/**
		 * This counter is shared by every request in the process and is used only when no id is
		 * given, so automatic ids run 0, 1, 2...
		 */
		private static int nreq = 0;
		public String method;
		public Object params;
		public int id;
		
		public JsonRequest(Integer reqid) {
			if (reqid == null)
				id = nreq++;
			else id = reqid;
		}
	}
	
	/**
	 * Cont. la risposta ad una richiesta JSON-RPC.
	 */
	public static class JsonResponse {
		public String error;
		public JsonElement result;
		public int id;
		
		/**
		 * A reply that is not an object, or lacks "error" or "id", throws and is reported as
		 * "parse error". A JSON null "error" becomes Java null, meaning success.
		 */
		public void parse(String json) {
			if (json != null) {
				JsonParser parser = new JsonParser();
				try {
					JsonObject obj = parser.parse(json).getAsJsonObject();
					error = obj.get("error").isJsonNull() ? null : obj.get("error").getAsString();
					id = obj.get("id").getAsInt();
					result = obj.get("result");
				} catch (Exception e) {
					error = "parse error";
				}
			}
		}
	}
}
