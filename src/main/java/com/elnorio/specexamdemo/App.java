/*
 * Runs application startup and a one-off check of the sync state. onCreate sets the demo flag,
 * prepares DB, registers two sign-in accessors and seeds the stored current specialty. checkSynch
 * adds a single-use bus listener and starts the sync info request. That listener compares the
 * server reply with the stored sync values and may prompt the user.
 */
package com.elnorio.specexamdemo;

import com.elnorio.abcde.AbcdeApp;
import com.elnorio.abcde.BaseActivity;
import com.elnorio.abcde.dialogs.DialogFactory;
import com.elnorio.abcde.services.auth.Accessor;
import com.elnorio.abcde.services.auth.Accessors;
import com.elnorio.abcde.services.auth.AuthService;
import com.elnorio.abcde.services.auth.AuthToken;
import com.elnorio.abcde.services.rpc.RPCService;
import com.elnorio.abcde.utils.Pinger;
import com.squareup.otto.Subscribe;

public class App extends AbcdeApp {
	public static boolean demo;
	public static int qlimit = 1000;
	public static float slimit = 48.f;
	public static boolean synch_checked;
	
	@Override
	public void onCreate ()
	{	super.onCreate();
		// Demo mode is on when getString("demo") returns nonzero, and in demo mode checkSynch does
		// nothing.
		demo = getString ("demo") != 0;
		DB.init();
		
		Accessors.setAccessor(Accessor.newAccessor(AuthToken.GOOGLE).setGoogleAppID("GOOGLE_CLIENT_ID_PLACEHOLDER.apps.googleusercontent.com"));
		Accessors.setAccessor(Accessor.newAccessor(AuthToken.FACEBOOK).setFacebookAppID("FACEBOOK_APP_ID_PLACEHOLDER"));
		
		String cspc = permaLoad("curspec", String.class);
		Integer ispc = permaLoad("curspecidx", Integer.class);
		// Both keys are rewritten if either is missing, so the saved name and index stay paired:
		// categories[0] with index 0.
		if (cspc == null || ispc == null) {
			permaSave("curspec", DB.categories[0]);
			permaSave("curspecidx", 0);
		}
		synch_checked = false;
	}
	public static boolean isDemo () { return demo; }
	
	
	public static void checkSynch (final BaseActivity ctx)
	{	if (!isDemo() && !synch_checked) {
			// No listener is added while DB.isLocked(), which holds for the whole of a synchUpdate
			// run.
			if (!DB.isLocked()) App.addPinger(new Pinger() {
				@Override
				public void setup () { this.id = 150; this.single_use = true; }
				@Subscribe
				public void info_back (final RPCService.RPCFinished rpcf)
				{	// Only the info reply or an empty result is handled
					if (rpcf.getId() == SynchService.INFO || rpcf.isNull()) {
						Long[] res = rpcf.hasError() ? null : rpcf.getResult(Long[].class);
						if (res != null) {
							// Set only on a reply with a result and no error, so after a failed or
							// empty reply the check can run again.
							synch_checked = true;
							Long snum   = App.permaLoad("synch_num",Long.class);
							Boolean ssin= App.permaLoad("synch_synched", Boolean.class);
							// Prompts only when both stored values exist and the data is unsynced
							// or the stored number differs from res[0]. For example, stored 5,
							// synched true and reply 5 give no prompt, but reply 6 does.
							if (ctx != null && snum != null && ssin != null && (!ssin || snum.longValue() != res[0].longValue())) 
								DialogFactory.runNormalMessageDialog(ctx, "Il database non è sincronizzato con i nostri server.\n" +
										"Puoi accedere a questa funzione dal menu opzioni.\n\n" +
										"Sincronizzare il database ti permette di salvare in modo sicuro i tuoi progressi e di continuare ad esercitarti dallo stesso punto anche online!", "Sincronizzazione Database");
							// This reads res[1], so the reply must carry at least two values.
							App.permaSave("synch_snum", res[0]);
							App.permaSave("synch_stime", res[1]);
						}
						// single_use is true, so the listener goes to delPinger after one matching
						// reply; other replies leave it registered.
						done();
					}
				}
			});
			
			AuthService.startService(ctx, RPCService.prepareServiceIntent(ctx, SynchService.class, "info"));
		}
	}
}
