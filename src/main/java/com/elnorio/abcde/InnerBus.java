package com.elnorio.abcde;

import android.content.Intent;

import com.elnorio.abcde.services.auth.AuthService;
import com.squareup.otto.DeadEvent;
import com.squareup.otto.Subscribe;

public class InnerBus {
    public BaseActivity ctx;

    public InnerBus(BaseActivity c) {
        this.ctx = c;
    }

    /**
     * A DeadEvent arrives for posts that no subscriber received; it is only logged.
     */
    @Subscribe
    public void onDead(DeadEvent e) {
        ctx.logmsg("DEAD from" + e.source + " to " + e.event);
    }

    @Subscribe
    public void onAuthMessage(final AuthService.AuthMessage msg) {

        // For AUTH_SOCIAL_PERMISSION_ASK, data must be an Integer. For AUTH_ASK_PERMISSION it must
        // be an Intent, and what also serves as the request code.
        switch (msg.what) {
            case AuthService.AuthMessage.AUTH_SOCIAL_PERMISSION_ASK:
                AuthService.connect(ctx, (Integer) msg.data);

                break;
            case AuthService.AuthMessage.AUTH_ASK_PERMISSION:
                ctx.startActivityForResult((Intent) msg.data, msg.what);
                break;
            default:
                break;
        }

    }
}
