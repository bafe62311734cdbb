/*
 * Runs one JSON-RPC call per intent on the IntentService worker thread and announces the outcome
 * on the app bus. A subclass turns the intent into RPCData; the base class checks the network,
 * builds a JsonRPC with the POST parameters, makes the call, optionally invalidates an auth entry,
 * and then posts RPCFinished. Callers build the intent with prepareServiceIntent, whose JSON
 * extras the subclass reads back.
 */
package com.elnorio.abcde.services.rpc;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;

import com.elnorio.abcde.Abcde;
import com.elnorio.abcde.AbcdeApp;
import com.elnorio.abcde.net.Params;
import com.elnorio.abcde.services.auth.AuthService;

import java.io.File;

public abstract class RPCService extends IntentService {

	public RPCService() {
		super("RPCSERVICE");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// jr stays null when there is no network or the subclass returns null, and RPCFinished is
		// still posted, so listeners see hasError() and isNull() true and getId() -1.
		JsonRPC.JsonResponse jr = null;
		if (Abcde.hasNetwork(this)) {
			RPCData data = IntentToRPCData(intent);
			if (data != null) {
				JsonRPC rpc = new JsonRPC(data.url, data.post_params);
				// reqid is an int, so it is boxed and never null here; the request id is the
				// data's value (0 if unset) rather than JsonRequest's counter.
				jr = rpc.call(data.method, data.reqid, data.rpc_params, data.filevar, data.file);
				// Runs whenever invalidate is positive, even if the response carries an error.
				if (data.invalidate > 0)
					AuthService.Invalidate(AbcdeApp.getContext(), data.invalidate);
			}
		}
		Abcde.bus().post(new RPCFinished(jr));
	}
	
	/**
	 * Returning null skips the call; an RPCFinished with no response is still posted.
	 */
	abstract public RPCData IntentToRPCData(Intent it);
	
	public static class RPCData {
		public String url;
		public String method;
		public int reqid;
		public Params post_params;
		public Params rpc_params;
		public String filevar;
		public File file;
		public int invalidate;
	}
	
	public static class RPCFinished {
		public JsonRPC.JsonResponse res;

		public RPCFinished(JsonRPC.JsonResponse res) {
			this.res = res;
		}

		public <T> T getResult(Class<? extends T> cl) {
			return Abcde.gson().fromJson(res.result, cl);
		}

		public boolean hasError() {
			return (res == null || res.error != null);
		}

		public boolean isNull() {
			return res == null;
		}

		public int getId() {
			return res != null ? res.id : -1;
		}
	}

	/**
	 * Prepara un intent con il nome da passare a Class<T>, con una coppia di campi da inviare al servizio T. 
	 * Es:<br>
	 * Intent i = RPCService.prepareServiceIntent(activity, MyOwnRPCService.class, "method","var1",o1,"var2",o2);<br>
	 * Gli oggetti verranno serializzati tramite la classe Abcde.
	 * @return l'intent con il servizio (Service)
	 */
	public static Intent prepareServiceIntent(Activity caller, Class<? extends RPCService> act, String method, Object ... objs) {
		// objs must alternate name and value; an odd count makes objs[i+1] go out of bounds. Each
		// value is stored as its JSON text.
		Intent ii = new Intent(caller, act);
		if (objs != null)
			for (int i=0;i<objs.length;i+=2)
				ii.putExtra(objs[i].toString(), Abcde.gson().toJson(objs[i+1]));
		// Put after the pairs, so a pair named "method" is overwritten.
		ii.putExtra("method", method);
		return ii;
	}
}
