/*
 * Builds the request for the stats endpoint from an Intent's extras. It attaches the current auth
 * token as a post parameter when it is valid, and otherwise records the token type in invalidate.
 * The "method" extra then picks the payload: "send" decodes a Test and a name from JSON extras
 * under the fixed SEND_REQ id, and "get" uses the decoded stat number both as the request id and
 * as its parameter.
 */
package com.elnorio.specexamdemo;

import android.content.Intent;

import com.elnorio.abcde.Abcde;
import com.elnorio.abcde.net.Params;
import com.elnorio.abcde.services.auth.AuthService;
import com.elnorio.abcde.services.auth.AuthToken;
import com.elnorio.abcde.services.rpc.RPCService;

public class StatsService extends RPCService {
	public static String url = "https://api.specexam.example/specexam/stats.php";
	public static final int SEND_REQ = 100; 

	@Override
	public RPCService.RPCData IntentToRPCData(Intent intent) {
        RPCData data = new RPCData();
        data.url = url;
        data.method = intent.getStringExtra("method");
        AuthToken token = AuthService.getToken();
        data.post_params = Params.genParams();
        if(token != null&&!token.hasError()) {
        	data.post_params.put("token", token.toJson());
        } else {
        	// With no token, invalidate is 0; with a token that has an error, it is that token's
        	// type.
        	data.invalidate = (token==null?0:token.type);
        }

        // The intent must carry a "method" extra, because equals is called on it directly.
        if(data.method.equals("send")) {
        	data.reqid = SEND_REQ;
        	Test tt = Abcde.gson().fromJson(intent.getStringExtra("test"),Test.class);
        	String name = Abcde.gson().fromJson(intent.getStringExtra("name"),String.class);
        	data.rpc_params = Params.genParams().put("test", tt).put("name",name);
        } else if(data.method.equals("get")) {
        	// A "get" clears invalidate, so the request goes out even without a usable token.
        	data.invalidate = 0;
        	// The stat number is also the reply id, so the extra "3" gives reqid 3 and stat 3.
        	data.reqid = Abcde.gson().fromJson(intent.getStringExtra("stat"),Integer.class).intValue();
        	data.rpc_params = Params.genParams().put("stat", data.reqid);
        }
        
        return data;
	}
}
