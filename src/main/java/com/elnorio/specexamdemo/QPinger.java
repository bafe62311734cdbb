/*
 * Reacts to the results of background work started after a test by showing short toasts: one for a
 * missing network reply, one for the outcome of sending statistics and one for the outcome of a
 * social post. The two @Subscribe methods receive their events through Otto. socialPing ends the
 * pinger's work by calling done() after either social outcome. StatResp holds parallel label and
 * score arrays, used to compare scores and to post one social message per score.
 */
package com.elnorio.specexamdemo;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.elnorio.abcde.AbcdeApp;
import com.elnorio.abcde.net.Params;
import com.elnorio.abcde.services.rpc.RPCService;
import com.elnorio.abcde.services.social.SocialService;
import com.elnorio.abcde.utils.Pinger;
import com.squareup.otto.Subscribe;

public class QPinger extends Pinger {

    public static final long DELAY = 21600000L;

    final class StatResp {
        public String[] labels;
        public Integer[] scores;

        public boolean sameScores(final Integer[] scrs) {
            // Returns false when scrs is null or has a different length. Otherwise each pair is
            // compared by int value, so equal arrays made of distinct Integer objects still match.
            boolean same = scrs != null && scores.length == scrs.length;
            if (same) {
                for (int q = 0; q < scores.length; q++) {
                    same &= scores[q].intValue() == scrs[q].intValue();
                }
            }
            return same;
        }

        public void sendFBScore(final Integer[] scrs, final Context ctx) {
            // labels is read at the same index as scores, so it must be at least as long as
            // scores.
            for (int q = 0; q < scores.length; q++) {
                SocialService.SocialMessage sm = new SocialService.SocialMessage();
                sm.setFacebookMessage(Params.genParams()
                        .put("hiscore", labels[q])
                        .put("score", ""+scores[q])
                        .put("position", "http://www.hiscore-host.example/api/medexam/fb/hiscore.html")
                        .put("fb_action", "specexam:reach"));
                SocialService.postSocialMessage(ctx, sm);
            }
        }
    }

    @Override
    public void setup() {  
        id = 1;
    }

    @Subscribe
    public void saved(final RPCService.RPCFinished rf) {
        // A null RPC result is reported as an absent network, whatever request it came from.
        if (rf.isNull()) {
            Toast t = Toast.makeText(AbcdeApp.getContext(), "Rete assente", Toast.LENGTH_SHORT);
            t.setGravity(Gravity.BOTTOM|Gravity.CENTER, 0, 0);
            t.show();
        } else {
            // Only the stats sending gets a success or error toast. Other ids are silently ignored.
            if (rf.getId() == StatsService.SEND_REQ) {
                if (!rf.hasError()) {
                    Toast t = Toast.makeText(AbcdeApp.getContext(), "Statistiche inviate con successo", Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.BOTTOM|Gravity.CENTER, 0, 0);
                    t.show();
                } else {
                    Toast t = Toast.makeText(AbcdeApp.getContext(), "Errore di connessione", Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.BOTTOM|Gravity.CENTER, 0, 0);
                    t.show();
                }
            }
        }
    }

    @Subscribe
    public void socialPing(final SocialService.SocialServicePing ping) {
        if (ping.what == SocialService.SocialServicePing.OK) {
            Toast t = Toast.makeText(AbcdeApp.getContext(), "Pagina Facebook aggiornata", Toast.LENGTH_SHORT);
            t.setGravity(Gravity.BOTTOM|Gravity.CENTER, 0, 0);
            t.show();
        } else {
            Toast t = Toast.makeText(AbcdeApp.getContext(), "Pagina Facebook NON aggiornata", Toast.LENGTH_SHORT);
            t.setGravity(Gravity.BOTTOM|Gravity.CENTER, 0, 0);
            t.show();
        }
        // Called after both outcomes, so the pinger finishes whether or not the post succeeded.
        done();
    }

}
