/*
 * Shows how the local copy of the data compares with the server's copy and lets the user send or
 * fetch it. onResume draws the current state, and askInfo registers a one-shot pinger for the INFO
 * reply and starts SynchService "info". A long-lived SynchPinger handles GET and PUT replies: it
 * stores the server values, starts DB.synchUpdate on its own thread and posts SynchEvents, which
 * reach the activity's fromEvent and fromPinger to redraw through setStatus. The stored keys
 * synch_num, synch_time, synch_snum, synch_stime and synch_synched are the state shared by all of
 * these. In demo mode no request is made.
 */
package com.elnorio.specexamdemo;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elnorio.abcde.Abcde;
import com.elnorio.abcde.BaseActivity;
import com.elnorio.abcde.dialogs.DialogFactory;
import com.elnorio.abcde.services.auth.AuthService;
import com.elnorio.abcde.services.rpc.RPCService;
import com.elnorio.abcde.services.rpc.RPCService.RPCFinished;
import com.elnorio.abcde.utils.Pinger;
import com.squareup.otto.Subscribe;

public class SynchActivity extends BaseActivity {
    protected TextView tv_snum,tv_num,tv_msg;
    protected Button btn_put,btn_get;
    protected ProgressBar progress;

    /**
     * Set once an info reply arrives or a GET reports DONE. It gates onButton and selects the
     * comparison branch of setStatus.
     */
    protected boolean freshinfo;
    /**
     * Set when the info request failed: setStatus then says so instead of showing progress, and
     * offers no action until a resume asks again.
     */
    protected boolean noinfo;
    /**
     * Reloaded from storage by updateStatus on each redraw, with -1 for a missing number and 0 for
     * a missing time.
     */
    protected Long num,time,server_num,server_time;
    protected Boolean synched;

    /**
     * An event, posted if synchronization status is updated
     */
    static public class SynchEvent{
        public static final int GET = 0;
        public static final int DONE = 1;
        public static final int ERROR = 2;

        /**
         * op carries a SynchService request id such as SynchService.GET, while status is one of
         * the constants above.
         */
        public int op;
        public int status;
        public SynchEvent(int op,int status) {
            this.op=op;this.status=status;
        }
    }

    /**
     * A pinger that
     * 1 - Records synch information when synch status updates
     * 2 - Updates the db whenever synch information appears
     */
    static public class SynchPinger extends Pinger {
        /**
         * Values from the last GET or PUT reply, held here until cpr copies them into the local
         * keys.
         */
        private Long stime;
        private Long snum;

        @Override
        public void setup() {
            // Not single use, so it stays registered across replies, and it uses a different id
            // from the info pinger's 2.
            id = 3;
            single_use = false;
        }

        @Subscribe
        public void cpr(SynchEvent s) {
            // The local number, time and synched mark change only when the op is GET and the
            // status is DONE.
            if(s.op == SynchService.GET && s.status == SynchEvent.DONE) {
                // synchronize local variables
                App.permaSave("synch_time",stime);
                App.permaSave("synch_num", snum);
                App.permaSave("synch_synched", true);
            }

            // The GET status posted by rpc returns here with no toast and no repost, while DONE
            // and ERROR both toast and then fall through to the post.
            if(s.status == SynchEvent.DONE) {
                Toast.makeText(App.getContext(),"Sincronizzazione riuscita",Toast.LENGTH_LONG).show();
            } else if(s.status == SynchEvent.ERROR) {
                Toast.makeText(App.getContext(),"Sincronizzazione non riuscita",Toast.LENGTH_LONG).show();
            } else if(s.status==SynchEvent.GET) {
                return;
            }

            // Posting the pinger itself reaches fromPinger, which redraws the screen.
            Abcde.bus().post(this);
        }

        @Subscribe
        public void rpc(RPCFinished rpcf) {
            // Replies with other ids are ignored unless isNull reports true.
            if(rpcf.isNull() || rpcf.getId() == SynchService.GET || rpcf.getId() == SynchService.PUT) {
                if(!rpcf.hasError()) {
                    switch(rpcf.getId()) {
                        case SynchService.GET:
                        case SynchService.PUT:
                            // The reply is [num, time, payload], e.g. {"5","123",...} gives snum 5
                            // and stime 123. The server keys get these values now; the local ones,
                            // and the synched mark, only once the rewrite reports DONE (cpr).
                            String[] res = rpcf.getResult(String[].class);
                            App.permaSave("synch_stime",Long.parseLong(res[1]));
                            App.permaSave("synch_snum",Long.parseLong(res[0]));
                            stime = Long.parseLong(res[1]);
                            snum = Long.parseLong(res[0]);

                            // post back the changes
                            Abcde.bus().post(new SynchEvent(SynchService.GET,SynchEvent.GET));

                            // do the synching in another thread
                            Thread t = new Thread(DB.synchUpdate(res[2]));
                            t.start();

                            break;
                    }

                } else { // error
                    // On error both server keys become -1, so a later setStatus compares against
                    // server_num -1.
                    App.permaSave("synch_stime",-1);
                    App.permaSave("synch_snum",-1);
                    Abcde.bus().post(new SynchEvent(SynchService.GET,SynchEvent.ERROR));
                }
            }
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_synch);
        // updateStatus only reads stored values and touches no views, so it can run before the
        // views are looked up.
        updateStatus();
        tv_snum = (TextView)findViewById(R.id.synch_snum);
        tv_num = (TextView)findViewById(R.id.synch_num);
        tv_msg = (TextView)findViewById(R.id.synch_msg);
        btn_put = (Button)findViewById(R.id.synch_put);
        btn_get = (Button)findViewById(R.id.synch_get);
        progress = (ProgressBar)findViewById(R.id.synch_progress);

	}

    /**
     * Every call overwrites the in-memory fields with the stored ones, which is why askInfo saves
     * the server values before it calls setStatus.
     */
    public void updateStatus() {
        num = App.permaLoad("synch_num", Long.class);
        time = App.permaLoad("synch_time", Long.class);
        server_num = App.permaLoad("synch_snum", Long.class);
        server_time = App.permaLoad("synch_stime", Long.class);
        synched = App.permaLoad("synch_synched", Boolean.class);

        // apply defaults
        if(num==null) num=-1L;
        if(time==null) time=0L;
        if(server_num==null) server_num=-1L;
        if(server_time==null) server_time=0L;
        if(synched==null) synched=false;

    }

    @Override
    public void onPause()
    {

        super.onPause();
        // Reloads and then writes back the same values, so keys that were missing are stored with
        // their defaults.
        updateStatus();
        App.permaSave("synch_num",num);
        App.permaSave("synch_time",time);
        App.permaSave("synch_synched",synched);
        App.permaSave("synch_stime",server_time);
        App.permaSave("synch_snum",server_num);
    }

    @Override
	public void onResume()
	{
		super.onResume();
        // Clearing both flags makes setStatus show the progress state until a new info reply
        // arrives.
        freshinfo = false;
        noinfo = false;
        // Demo mode shows a dialog and the stored status only, with no info request and no
        // SynchPinger.
        if(App.isDemo()) {
            DialogFactory.runDialog(this,
                    DialogFactory.newMessageDialog(0,R.string.title_activity_synch,0,R.string.synch_demo_msg),
                    "");
            setStatus();
        } else {
            setStatus();
            askInfo();
            // A new SynchPinger is added on each non-demo resume.
            App.addPinger(new SynchPinger());
        }
	}

    private void askInfo() {
        // The reply pinger is registered only while the DB is unlocked, but the info request below
        // is started in either case.
        if(! DB.isLocked()) {
            App.addPinger(new Pinger() {

                @Override
                public void setup() {
                    id = 2;
                    single_use = true;
                }

                @Subscribe
                public void info_back(RPCFinished rpcf) {
                    if(rpcf.getId() == SynchService.INFO || rpcf.isNull()) {
                        // The info reply is [num, time], e.g. [7, 42] sets server_num 7 and
                        // server_time 42; an error or an empty reply gives no info.
                        Long res[] = rpcf.hasError() ? null : rpcf.getResult(Long[].class);
                        if(res != null) {
                            server_time = res[1]; server_num = res[0];
                            App.permaSave("synch_snum", server_num);
                            App.permaSave("synch_stime",server_time);
                            freshinfo = true;
                            setStatus();
                        } else {
                            noinfo = true;
                            setStatus();
                        }
                        // Called after the matching reply is handled, whether it brought data or
                        // not.
                        done();
                    }
                }
            });
        }
        AuthService.startService(this, RPCService.prepareServiceIntent(this, SynchService.class, "info"));
    }

    /**
     * The branches are checked in order. With fresh info, server_num 5 and num 3 offer get, while
     * 3 and 5 offer put. Equal numbers show synchronized when synched is set and num > -1, offer
     * put when synched is false, and otherwise fall to the never-synchronized case.
     */
    private void setStatus() {
        updateStatus();
        tv_snum.setText("Codice "+server_num);
        tv_num.setText("Codice "+num);
        btn_put.setVisibility(View.GONE);
        btn_get.setVisibility(View.GONE);
        // Without fresh info both buttons stay hidden, and the progress bar is hidden only when
        // noinfo is set.
        if(! freshinfo) {
            if(App.isDemo()) {
                tv_msg.setText("");
            } else if(noinfo) {
                tv_msg.setText("Informazioni non disponibili");
            } else {
                tv_msg.setText("...recupero informazioni...");
            }
            progress.setIndeterminate(true);
            progress.setVisibility(noinfo ? View.GONE : View.VISIBLE);
        } else {                             // we have fresh information
            // A locked DB takes precedence over any comparison, so no button is shown while it is
            // held.
            if(DB.isLocked()) {
                tv_msg.setText("Aggiorno il database...");
            } else if(server_num > num) {   // server has newer data
                tv_msg.setText("Il server ha dati più aggiornati");
                btn_get.setVisibility(View.VISIBLE);
            } else if(server_num < num) {   // i have newer data
                tv_msg.setText("Il server ha dati meno aggiornati");
                btn_put.setVisibility(View.VISIBLE);
            } else if(synched && num > -1){
                tv_msg.setText("Dati sincronizzati");
            } else if(! synched) {
                btn_put.setVisibility(View.VISIBLE);
                tv_msg.setText("Dati non sincronizzati");
            } else { // servernum == num == -1
                btn_put.setVisibility(View.VISIBLE);
                tv_msg.setText("Dati mai sincronizzati");
            }
            progress.setIndeterminate(true); progress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onButton(View v) {
        // Presses are ignored until fresh info is present, and while the DB is locked.
        if(freshinfo) {
            switch(v.getId()) {
                case R.id.synch_put: // if someone hits put
                    if(! DB.isLocked())  {
                        // Locking here makes a second press, and the branch at the top of
                        // setStatus, see a locked DB until the transfer ends.
                        DB.lock();
                        AuthService.startService(this,RPCService.prepareServiceIntent(this,SynchService.class,"put"));
                        progress.setVisibility(View.VISIBLE);
                        tv_msg.setText("Invio i dati...");
                        btn_put.setVisibility(View.GONE);
                    }
                    break;
                case R.id.synch_get:
                    if(! DB.isLocked()) {
                        DB.lock();// get
                        AuthService.startService(this,RPCService.prepareServiceIntent(this,SynchService.class,"get"));
                        progress.setVisibility(View.VISIBLE);
                        btn_get.setVisibility(View.GONE);
                        tv_msg.setText("Ricevo i dati...");
                    }
                    break;

            }
        }
    }

    @Subscribe
    public void fromEvent(SynchEvent s) {
        // For GET/GET only the message changes, because setStatus would overwrite it. GET/DONE
        // marks the info as fresh before redrawing, and any other event just redraws.
        if(s.op == SynchService.GET && s.status == SynchEvent.GET) {
            tv_msg.setText("Aggiorno il database...");
        } else if(s.op == SynchService.GET && s.status == SynchEvent.DONE) {
            freshinfo = true;
            setStatus();
        } else {
            setStatus();
        }
    }

    @Subscribe
    public void fromPinger(SynchPinger p) {
        setStatus();
    }
}
