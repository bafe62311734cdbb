/*
 * Builds requests for the synch endpoint from an Intent's "method" extra. The token is attached as
 * a post parameter when it is valid, and otherwise its type is recorded in invalidate. "put" and
 * "get" upload a file produced by DB.generateSynch under the field "file", while "info" sends
 * nothing extra. The GET, PUT and INFO ids are the ones the SynchActivity pingers match replies
 * against.
 */
package com.elnorio.specexamdemo;

import android.content.Intent;

import com.elnorio.abcde.net.Params;
import com.elnorio.abcde.services.auth.AuthService;
import com.elnorio.abcde.services.auth.AuthToken;
import com.elnorio.abcde.services.rpc.RPCService;

public class SynchService extends RPCService {

	public static String url = "https://api.specexam.example/specexam/synch2.php";
	public static final int GET = 201;
    public static final int PUT = 202;
    public static final int INFO = 200;
	
	@Override
	public RPCData IntentToRPCData(Intent intent) {
        RPCData data = new RPCData();
        data.url = url;
        data.method = intent.getStringExtra("method");
        AuthToken token = AuthService.getToken();
        data.rpc_params = Params.genParams();
        data.post_params = Params.genParams();
        if(token != null&&!token.hasError()) {
            data.post_params.put("token",token.toJson());
        } else {
            // With no token, invalidate is 0; with a token that has an error, it is that token's
            // type.
            data.invalidate = (token==null?0:token.type);
        }
        // Each of the three known methods resets invalidate to 0, so the request proceeds without
        // a usable token. An unknown method keeps the value set above.
        if(data.method.equals("put")) {
            data.invalidate=0;
            data.reqid = PUT;
            data.filevar = "file";
            // The DB is locked only while the file is generated and is unlocked again before the
            // request is returned, including when onButton had locked it earlier.
            DB.lock();
            data.file = DB.generateSynch();
            DB.unlock();
        } else if(data.method.equals("get")) {
            data.invalidate=0;
            data.reqid = GET;
            data.filevar = "file";
            DB.lock();
            data.file = DB.generateSynch();
            DB.unlock();
        } else if(data.method.equals("info")) {
            data.invalidate=0;
            data.reqid = INFO;
        }

		return data;
	}
	
}
