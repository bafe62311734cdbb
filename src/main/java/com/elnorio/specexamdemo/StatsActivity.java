/*
 * Shows the user's exam statistics on eight swipeable pages: five pages of online statistics
 * fetched through an RPC service, and three charts built from the local DB. On each resume,
 * gatherStats reads test and question stats, and prepareViews builds a renderer and refills a
 * dataset for each chart. showViews then wraps each chart in a view placed inside one of three
 * LinearLayouts, which the GraphFragment pages hand to the pager. OnlineFragment pages receive RPC
 * results, and refresh requests from the action bar, as events on the Abcde bus, matched by the
 * page's numeric id. A long press on a chart saves it as a JPEG and shares it through
 * ChartProvider.
 */
package com.elnorio.specexamdemo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.elnorio.abcde.Abcde;
import com.elnorio.abcde.BaseActivity;
import com.elnorio.abcde.BaseFragment;
import com.elnorio.abcde.Status;
import com.elnorio.abcde.services.auth.AuthService;
import com.elnorio.abcde.services.rpc.RPCService;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class StatsActivity extends BaseActivity{
	/**
	 * One chart view per graph index 0–2. An entry stays null until showViews builds it, and
	 * onPause replaces the whole array so the next onResume builds all three again.
	 */
	private GraphicalView mChartView[];
	private ViewPager mViewPager;
	/**
	 * Gets a new renderer for a graph on every prepareViews call, so only views built afterwards
	 * use it.
	 */
	private DefaultRenderer mRenderer[];
	/**
	 * Index 0 holds an XYMultipleSeriesDataset and indexes 1–2 hold CategorySeries; these objects
	 * are created once and are only emptied and refilled by prepareViews.
	 */
	private Object mDataset[];
	private StatsPager adapter;
	/**
	 * Containers that outlive the chart views: showViews swaps the chart inside, and GraphFragment
	 * returns the layout itself as its page view.
	 */
	private LinearLayout layouts[];
	/**
	 * Filled by DB.getQuestionStats in gatherStats. Row 0 is plotted as errors, row 1 as correct
	 * and row 2 as never proposed, with one column per category plus the column at index
	 * DB.categories.length read as the total.
	 */
	private float qstats[][];
	/**
	 * Chart titles, indexed by graph number.
	 */
	private String[] gnames={"Storico delle Simulazioni","Domande & Risposte","Errori per Argomento"};
	
	/**
	 * Raw values per saved test, in the order DB.getTestStats returns them; the size of s_correct
	 * also tells gatherStats how many tests it has read so far.
	 */
	private List<Number> s_correct;
	private List<Number> s_errors;
	private List<Number> s_min;
	private List<Number> s_passed;
	private List<Number> s_score;
	
	/**
	 * Moving averages over the last five tests, one entry per test; these and s_min are the series
	 * the line chart plots.
	 */
	private List<Number> sm_correct;
	private List<Number> sm_errors;
	private List<Number> sm_passed;
	private List<Number> sm_score;
	
	private SharedPreferences prefs;
	/**
	 * How many times the swipe hint has been shown, capped at 10; written back in onPause.
	 */
	private int firstTime;
	
	/**
	 * Chart index repainted at the end of onResume, once all three views exist.
	 */
	private int curgraph;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		action_bar_menu_id=R.menu.activity_stats;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stats);
		mViewPager=(ViewPager)findViewById(R.id.viewpager);
		adapter=new StatsPager(getSupportFragmentManager(),this);
		adapter.addStat(OnlineFragment.class,"0","online0");
		adapter.addStat(OnlineFragment.class,"1","online1");
		adapter.addStat(OnlineFragment.class,"2","online2");
		adapter.addStat(OnlineFragment.class,"3","online3");
		adapter.addStat(OnlineFragment.class,"4","online4");
		adapter.addStat(GraphFragment.class,"0","stat0");
		adapter.addStat(GraphFragment.class,"1","stat1");
		adapter.addStat(GraphFragment.class,"2","stat2");
		mViewPager.setAdapter(adapter);
		
		layouts=new LinearLayout[3];
		layouts[0]=new LinearLayout(this);
		layouts[1]=new LinearLayout(this);
		layouts[2]=new LinearLayout(this);
		
		mChartView=new GraphicalView[3];
		mDataset=new Object[3];
		mDataset[0]=new XYMultipleSeriesDataset();
		mDataset[1]=new CategorySeries("");
		mDataset[2]=new CategorySeries("");
		
		mRenderer=new DefaultRenderer[3];
		mRenderer[0]=new XYMultipleSeriesRenderer();
		mRenderer[1]=new DefaultRenderer();
		mRenderer[2]=new DefaultRenderer();
		
		curgraph=0;
		
		s_correct=new ArrayList<Number>();
		s_errors=new ArrayList<Number>();
		s_passed=new ArrayList<Number>();
		s_score=new ArrayList<Number>();
		s_min=new ArrayList<Number>();
		
		sm_correct=new ArrayList<Number>();
		sm_errors=new ArrayList<Number>();
		sm_passed=new ArrayList<Number>();
		sm_score=new ArrayList<Number>();
		
		prefs=getSharedPreferences("tests",Context.MODE_PRIVATE);
		firstTime=prefs.getInt("firstTimeS",0);

		// A stored 9 shows the hint and saves 10 in onPause; from then on the hint stays hidden.
		if(firstTime < 10){
			firstTime++;
			Toast.makeText(this,"Scorri sul grafico per altre statistiche",Toast.LENGTH_LONG).show();
		}
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
			case R.id.menu_net:
				// Pages 0–4 are OnlineFragments and only their info is posted, since a graph
				// page's StatInfo carries an id 0–2 that would also match an OnlineFragment's myId
				// in askedUpdate.
				StatsPager.StatInfo info=adapter.getStatItem(mViewPager.getCurrentItem());
				if(info.type == OnlineFragment.class)
					Abcde.bus().post(info);
				return true;
		}
		return false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// Positions above 4 are graph pages, so the first menu item is hidden there and shown on
		// the online pages.
		if(mViewPager.getCurrentItem() > 4)
			menu.getItem(0).setVisible(false);
		else
			menu.getItem(0).setVisible(true);
		return true;
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// A fresh empty array makes every showViews call in the next onResume build new chart
		// views around the renderers that prepareViews creates there.
		mChartView=new GraphicalView[3];
		SharedPreferences.Editor editor=prefs.edit();
		editor.putInt("firstTimeS",firstTime);
		editor.commit();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// gatherStats must come first: prepareViews reads qstats, which is null until gatherStats
		// sets it.
		gatherStats();
		prepareViews(0);
		prepareViews(1);
		prepareViews(2);
		// All three entries are null at this point, so each call builds its chart view; the final
		// call finds curgraph's view already built and only repaints it.
		showViews(0);
		showViews(1);
		showViews(2);
		showViews(curgraph);
	}
	
	/**
	 * Builds a new renderer for the graph and refills its dataset in place; the dataset object
	 * keeps its identity, while the renderer is replaced in mRenderer.
	 */
	protected void prepareViews(int graph){
		switch(graph){
			case 0:
				XYMultipleSeriesRenderer mRend=new XYMultipleSeriesRenderer();
				mRend.setApplyBackgroundColor(true);
				mRend.setBackgroundColor(Color.argb(0xFF,0xF0,0xF0,0xF0));
				mRend.setAxisTitleTextSize(16);
				mRend.setChartTitleTextSize(20);
				mRend.setLabelsTextSize(15);
				mRend.setLegendTextSize(15);
				mRend.setMargins(new int[] { 25, 5, 0, 5});
				mRend.setMarginsColor(Color.argb(0xFF,0xF0,0xF0,0xF0));
				mRend.setGridColor(Color.argb(0xFF,0x00,0x00,0x00));
				mRend.setLabelsColor(Color.argb(0xFF,0x00,0x00,0x00));
				mRend.setAxesColor(Color.argb(0xFF,0x00,0x00,0x00));
				// The x labels take the background colour, so they do not stand out; the x values
				// are only test positions.
				mRend.setXLabelsColor(Color.argb(0xFF,0xF0,0xF0,0xF0));
				mRend.setYAxisMax(70);
				mRend.setZoomButtonsVisible(false);
				mRend.setZoomEnabled(false,false);
				mRend.setPanEnabled(false,false);
				mRend.setClickEnabled(false);
				mRend.setPointSize(1);
				mRend.setYLabelsAlign(Paint.Align.LEFT);
				mRend.setChartTitle(gnames[graph]);
				mRend.setFitLegend(true);
				mRenderer[graph]=mRend;
			
				XYMultipleSeriesDataset mData=(XYMultipleSeriesDataset) mDataset[graph];

				// Removing index 0 count times empties the dataset, since each removal shifts the
				// remaining series down.
				int count=mData.getSeriesCount();
				for(int i=0;i<count;i++){
					mData.removeSeries(0);
				}
				
				// Series are added in this order, and each one gets its renderer in the same
				// iteration, so lists, titles, colours and renderers stay paired by index.
				List temp[]={sm_correct,sm_errors,sm_passed,sm_score,s_min};
				String titles[]={"Corrette","Errate","Lasciate","Punteggio","Salvezza"};
				int colours[]={Color.argb(0xFF,0x00,0x00,0xFF),Color.argb(0xFF,0xFF,0x00,0x00),Color.argb(0xFF,0x00,0xFF,0x00),Color.argb(0xFF,0xC8,0xC8,0x00),Color.argb(0xFF,0x00,0xC8,0xC8)};
				for(int index=0;index<titles.length;index++){
					XYSeries series=new XYSeries(titles[index]);
					// x is the test's position, so the fifth test plots at x=4.
					for(int j=0;j<temp[index].size();j++)
						series.add(j,((Number)temp[index].get(j)).doubleValue());
					XYSeriesRenderer r=new XYSeriesRenderer();
					mData.addSeries(series);
					r.setColor(colours[index]);
					r.setLineWidth(4);
					mRend.addSeriesRenderer(r);
					r.setPointStyle(PointStyle.CIRCLE);
					r.setFillPoints(true);
				}
			break;
			case 1:
				DefaultRenderer mRend2=new DefaultRenderer();
				mRend2.setApplyBackgroundColor(true);
				mRend2.setBackgroundColor(Color.argb(0x64,0xFF,0xFF,0xFF));         
			    mRend2.setChartTitle(gnames[graph]);
			    mRend2.setChartTitleTextSize(20);
				mRend2.setLabelsTextSize(15);
				mRend2.setLegendTextSize(15);
			    mRend2.setMargins(new int[]{20,30,15,0});
			    mRend2.setZoomButtonsVisible(false);
				mRend2.setPanEnabled(false);
				mRend2.setZoomButtonsVisible(false);
				mRend2.setZoomEnabled(false);
				mRend2.setPanEnabled(false);
				mRend2.setClickEnabled(false);
				mRend2.setStartAngle(90);
				mRend2.setLabelsColor(Color.argb(0xFF,0x00,0x00,0x00));
				mRenderer[graph]=mRend2;
				
				CategorySeries mData2=(CategorySeries) mDataset[graph];
				count=mData2.getItemCount();
				for(int i=0;i<count;i++){
					mData2.remove(0);
				}

				// Takes the total column of each qstats row; the three slices are labelled in row
				// order 0, 1, 2.
				float data[]={qstats[0][DB.categories.length],qstats[1][DB.categories.length],qstats[2][DB.categories.length]};
				String datatext[]={"Errate","Corrette","Mai proposte"};
				int colours2[]={Color.argb(0xFF,0xFF,0x00,0x00),Color.argb(0xFF,0x00,0xFF,0x00),Color.argb(0xFF,0xFF,0xC8,0x00)};
				for(int index=0;index<data.length;index++){
					mData2.add(datatext[index],data[index]);
					SimpleSeriesRenderer r2=new SimpleSeriesRenderer();
					r2.setColor(colours2[index]);
					mRend2.addSeriesRenderer(r2);
				}
			break;
			case 2:
			    DefaultRenderer mRend3=new DefaultRenderer();
				mRend3.setApplyBackgroundColor(true);
				mRend3.setBackgroundColor(Color.argb(0x64,0xFF,0xFF,0xFF));         
			    mRend3.setChartTitle(gnames[graph]);
			    mRend3.setChartTitleTextSize(20);
				mRend3.setLabelsTextSize(15);
				mRend3.setLegendTextSize(15);
			    mRend3.setMargins(new int[]{20,30,15,0});
			    mRend3.setZoomButtonsVisible(false);
				mRend3.setPanEnabled(false);
				mRend3.setZoomButtonsVisible(false);
				mRend3.setZoomEnabled(false);
				mRend3.setPanEnabled(false);
				mRend3.setClickEnabled(false);
				mRend3.setStartAngle(90);
				mRend3.setLabelsColor(Color.argb(0xFF,0x00,0x00,0x00));
				mRenderer[graph]=mRend3;
			
				CategorySeries mData3=(CategorySeries) mDataset[graph];
				count=mData3.getItemCount();
				for(int i=0;i<count;i++){
					mData3.remove(0);
				}

				int cols[]={Color.argb(0xFF,0xFF,0x00,0x00),Color.argb(0xFF,0x00,0xFF,0x00),Color.argb(0xFF,0xFF,0xFF,0x00)};
				count=0;
				// Only categories with at least one error get a slice, sized by their share of all
				// errors; for example, 3 errors out of a total of 12 gives 0.25.
				for(int index=0;index<DB.categories.length;index++){
					if(qstats[0][index] > 0f){
						mData3.add(DB.categories[index],qstats[0][index]/qstats[0][DB.categories.length]);
						SimpleSeriesRenderer r2=new SimpleSeriesRenderer();
						// count counts only added slices, so colours step from red toward green by
						// 0xFF/n per slice. With 5 categories the step is 51, and the first three
						// slices get (255,0,0), (204,51,0) and (153,102,0).
						r2.setColor(Color.argb(0xFF,0xFF-((0xFF/DB.categories.length)*count),(0xFF/DB.categories.length)*count,0x00));
						mRend3.addSeriesRenderer(r2);
						count++;
					}
				}
			break;
		}
	}
	
	protected void gatherStats(){
		// Each float[] is read as [0] score, [1] correct, [2] errors and [3] the value plotted as
		// Lasciate.
		List<float[]> teststats=DB.getTestStats();
		// The lists are cleared because gatherStats runs on every resume and would otherwise
		// append to the previous run's values.
		s_correct.clear();
		s_errors.clear();
		s_passed.clear();
		s_score.clear();
		sm_correct.clear();
		sm_errors.clear();
		sm_passed.clear();
		sm_score.clear();
		s_min.clear();
		// The running averages start at 0, so early averages are pulled toward 0; for example, a
		// single test with 30 correct averages to 6.
		float smc=0;
		float sme=0;
		float smp=0;
		float sms=0;
		int windowSize=5;
		for(float[] ss:teststats){
			s_correct.add(ss[1]);
			s_errors.add(ss[2]);
			s_passed.add(ss[3]);
			s_score.add(ss[0]);
			// Running mean of the last windowSize tests: the new value comes in and the one
			// windowSize tests back goes out (none for the first ones, taken as 0), so the values
			// 10 and then 20 give 2 and then 6.
			float[] out=s_correct.size() > windowSize ? teststats.get(s_correct.size()-1-windowSize) : new float[4];
			smc=((smc*windowSize)-out[1]+ss[1])/windowSize;
			sme=((sme*windowSize)-out[2]+ss[2])/windowSize;
			smp=((smp*windowSize)-out[3]+ss[3])/windowSize;
			sms=((sms*windowSize)-out[0]+ss[0])/windowSize;
			sm_correct.add(smc);
			sm_errors.add(sme);
			sm_passed.add(smp);
			sm_score.add(sms);
			// The "Salvezza" line is the pass mark at every test.
			s_min.add(App.slimit);
		}
		qstats=DB.getQuestionStats();
	}
	
	/**
	 * Builds a chart view only when its slot is empty, emptying layouts[graph] first so it holds
	 * just the new view; otherwise it repaints the chart at curgraph.
	 */
	protected void showViews(int graph){
		if(mChartView[graph]==null){
			switch(graph){
				case 0:
					mChartView[graph]=ChartFactory.getLineChartView(this,(XYMultipleSeriesDataset)mDataset[graph],(XYMultipleSeriesRenderer)mRenderer[graph]);
				break;
				case 1:
				case 2:
					// Graphs 1 and 2 share the pie chart type and differ only in dataset and
					// renderer.
					mChartView[graph]=ChartFactory.getPieChartView(this,(CategorySeries)mDataset[graph],mRenderer[graph]);
				break;
			}
			layouts[graph].removeAllViews();
			if(mChartView[graph] != null)
				layouts[graph].addView(mChartView[graph],new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		}
		else
			mChartView[curgraph].repaint();
	}
	
	public void share(int graph){
		// Relies on the view built by showViews; the bitmap is taken from the chart as it is
		// drawn.
		Bitmap b=mChartView[graph].toBitmap();
		try{
			// The image stays in app-private storage; ChartProvider lets the receiving app read it
			// through the content Uri that the share grants.
			File save_dir=this.getDir("cache", Context.MODE_PRIVATE);
			// Each share overwrites this same file, which is the one file ChartProvider opens.
			FileOutputStream out=new FileOutputStream(save_dir + "/image.jpg");
			try{
				b.compress(Bitmap.CompressFormat.JPEG,100,out);
				out.flush();
			}finally{
				out.close();
			}
			
			Intent share = new Intent(Intent.ACTION_SEND);
			share.putExtra(Intent.EXTRA_TEXT,"");
			share.setType("image/jpeg");
			share.putExtra(Intent.EXTRA_STREAM, ChartProvider.IMAGE);
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(share,"share"));
		}catch(Exception e){
			Toast.makeText(this,"Errore di condivisione",Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Serves the shared chart, image.jpg of the private "cache" folder, read-only to the app that
	 * a share grants its Uri to.
	 */
	public static class ChartProvider extends ContentProvider{
		public static final Uri IMAGE=Uri.parse("content://com.elnorio.specexamdemo.chart/image.jpg");
		
		@Override
		public boolean onCreate(){ return true; }
		
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException{
			// The uri and mode are not consulted: every request opens the same file, read-only.
			return ParcelFileDescriptor.open(new File(getContext().getDir("cache", Context.MODE_PRIVATE), "image.jpg"), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		
		@Override
		public String getType(Uri uri){ return "image/jpeg"; }
		
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order){ return null; }
		
		@Override
		public Uri insert(Uri uri, ContentValues values){ return null; }
		
		@Override
		public int delete(Uri uri, String selection, String[] args){ return 0; }
		
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args){ return 0; }
	}
	
	public static class GraphFragment extends BaseFragment implements View.OnLongClickListener{

		/**
		 * Graph index 0–2 taken from the "info" argument; onLongClick also uses it to pick the
		 * chart to share.
		 */
		public int graph=0;
		
		@Override
		public View prepareView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			graph=0;
			setHasOptionsMenu(true);
			try{
				// A missing or non-numeric argument leaves graph at 0.
				graph=Integer.parseInt(getArguments().getString("info"));
			}catch(Exception e){}
			// The page view is the activity's shared layout for this graph rather than an inflated
			// one, so it keeps the chart that showViews places in it.
			ViewGroup v=((StatsActivity)getMyActivity()).layouts[graph];
			// A View can have only one parent, so the layout is detached from the page it was last
			// attached to; when it has no parent, the call throws and the catch ignores it.
			try{
				((ViewGroup)v.getParent()).removeView(v);
			}catch(Exception e){}
			v.setOnLongClickListener(this);
			return v;
		}

		@Override
		public boolean onLongClick(View v) {
            ((StatsActivity)getMyActivity()).share(graph);
			return true;
		}
		
	}
	
	public static class OnlineFragment extends BaseFragment implements AdapterView.OnItemClickListener{
		@Status.inStatus
		public String data[][];

		@Status.inStatus
        Long lastUpdate;

        @Status.inStatus
        public int myType;
		
		private ListView lv;
		private TextView st_title;
		private TextView stt_title;
		private TextView usr_stat;
		private ViewSwitcher vs;
		private int myId;
		private OnlineAdapter adapter;
		/**
		 * True while a request is outstanding; askedUpdate ignores refresh requests until rpc or
		 * showData clears it.
		 */
		private boolean updating;
		
		@Override
		public View prepareView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
			setPermanentStatus(true);
			vs=(ViewSwitcher) inflater.inflate(R.layout.online_fragment,container,false);
			lv=(ListView) vs.findViewById(R.id.online_list);
			lv.setOnItemClickListener(this);
			st_title=(TextView)vs.findViewById(R.id.the_stat_title);
			stt_title=(TextView)vs.findViewById(R.id.the_stat_subtitle);
			usr_stat=(TextView)vs.findViewById(R.id.the_user_stat);
			return vs;
		}
		
		@Override
		public void onResume(){
			super.onResume();
			// myId, from the "info" argument 0–4, is both the stat requested and the id an RPC
			// result must carry.
			myId=Integer.parseInt(getArguments().getString("info"));
			// Fetches again when nothing is loaded or the last load is over two hours old
			// (7,200,000 ms); otherwise the kept data is redrawn.
			if(data == null || lastUpdate == null || (System.currentTimeMillis() - lastUpdate) > 1000*60*60*2)
				updateStats();
			else
				showData();
		}
		
		/**
		 * The reply comes back asynchronously as an RPCFinished event handled by rpc.
		 */
		public void updateStats(){
			updating=true;
			showLoading();
			AuthService.startService(getMyActivity(),
					 RPCService.prepareServiceIntent(getMyActivity(),
							 StatsService.class,"get","stat",myId));
		}
		
		/**
		 * The ViewSwitcher's child 0 is the message with a progress circle and child 1 is the
		 * list; showNext from child 1 wraps to child 0. notnet selects the no-network text.
		 */
		public void showError(boolean notnet){
			((TextView)vs.findViewById(R.id.online_msg)).setText(notnet ? 
					"Rete assente..." : "Errore di connessione...");
			vs.findViewById(R.id.online_circle).setVisibility(View.GONE);
			if(vs.getDisplayedChild()==1)
				vs.showNext();
		}
		
		public void showLoading(){
			((TextView)vs.findViewById(R.id.online_msg)).setText("Caricamento...");
			vs.findViewById(R.id.online_circle).setVisibility(View.VISIBLE);
			if(vs.getDisplayedChild()==1)
				vs.showNext();
		}
		
		/**
		 * Lists every row of data except the last one, which is a header holding the title,
		 * subtitle, stat type and, optionally, the user's place.
		 */
		public class OnlineAdapter extends BaseAdapter{

			@Override
			public int getCount() {
				// With 11 rows in data the list shows 10; with 0 or 1 rows it is empty.
				return data != null && data.length > 1 ? data.length - 1 : 0;
			}

			@Override
			public Object getItem(int position) {
				return data[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v=convertView;
				if(v == null)
					v=Abcde.inflate(R.layout.online_item,parent,getActivity());
				TextView title=(TextView)v.findViewById(R.id.title);
				TextView subtitle=(TextView)v.findViewById(R.id.subtitle);
				TextView stat=(TextView)v.findViewById(R.id.the_stat);
				
				// myType is read when a row is drawn, after showData has parsed it from the
				// header.
				switch(myType){
					case 0:
						stat.setText(data[position][2]);
						subtitle.setText(data[position][1]);
						title.setText(data[position][0]);
					break;
					case 1:
						// Type 1 rows hold a category index and a question id, which are looked up
						// in DB for the title and question text.
						int cat=Integer.parseInt(data[position][0]);
						int ids=Integer.parseInt(data[position][1]);
						Question q=DB.get(cat,ids);
						title.setText(DB.categories[q.category] + " - N° " + ids);
						subtitle.setText(q.question);
						stat.setText(data[position][2]);
					break;
					default:
						stat.setText("Statistica sconosciuta");
						subtitle.setText("Aggiorna la app!");
						title.setText("");
					break;
				}
				
				return v;
			}
			
		}
		
		public void showData(){
			adapter=new OnlineAdapter();
			lv.setAdapter(adapter);
			if(data != null && data.length > 0){
				st_title.setText(data[data.length-1][0]);
				stt_title.setText(data[data.length-1][1]);
				myType=Integer.parseInt(data[data.length-1][2]);
				// The place line appears only for type 0 headers that have a fourth column and a
				// place above 0.
				if(myType == 0 && data[data.length-1].length > 3){
					int place=Integer.parseInt(data[data.length-1][3]);
					if(place <= 0)
						usr_stat.setVisibility(View.GONE);
					else{
						usr_stat.setVisibility(View.VISIBLE);
						usr_stat.setText("In classifica sei il n° " + place);
					}
				}
				else
					usr_stat.setVisibility(View.GONE);
				
			}
			// Switches to the list, child 1, if the message is showing.
			if(vs.getDisplayedChild()==0)
				vs.showNext();
			updating=false;
		}
		
		@Subscribe
		public void rpc(RPCService.RPCFinished rpcf){
			// A result is taken when its id equals this page's myId, or when it is null; any page
			// receiving a null result handles it and reports it as no network.
			if(rpcf.getId() == myId || rpcf.isNull()){
				updating=false;
				if(rpcf.hasError())
					showError(rpcf.isNull());
				else{
					// lastUpdate starts the two-hour freshness window that onResume checks.
					data=rpcf.getResult(String[][].class);
					lastUpdate=System.currentTimeMillis();
					showData();
				}
			}
		}
		
		@Subscribe
		public void askedUpdate(StatsPager.StatInfo statInfo){
			// Posted from the activity's menu; ignored while a request is pending, and only the
			// page whose myId equals the StatInfo's id reloads.
			if(!updating && statInfo.getId() == myId)
				updateStats();
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
			// Only question lists (type 1) open a question; position indexes data directly, which
			// matches getCount dropping only the trailing header.
			if(myType == 1){
				int cat=Integer.parseInt(data[position][0]);
				int ids=Integer.parseInt(data[position][1]);
				startActivity(StatsActivity.prepareIntent(
						getMyActivity(),PQActivity.class,"","cat",cat,"qid",ids));
			}
		}
		
	}
	
	/**
	 * Holds one StatInfo per page in addStat order, and the page position indexes the list.
	 */
	public static class StatsPager extends FragmentPagerAdapter{
		public ArrayList<StatInfo> info=new ArrayList<StatInfo>();
		public Context mContext;
		
		public StatsPager(FragmentManager fm, Context mContext) {
			super(fm);
			this.mContext=mContext;
		}

		public StatInfo getStatItem(int position){
			return info.get(position);
		}
		
		@Override
		public Fragment getItem(int position) {
			StatInfo i=info.get(position);
			// The fragment gets the StatInfo bundle as its arguments, which is where
			// getArguments().getString("info") finds its number; FragmentPagerAdapter calls this
			// only when no fragment exists yet for the position.
			return Fragment.instantiate(mContext,i.type.getName(),i.bundle);
		}
		
		public void addStat(Class<?> fragmentClass,String info,String id){
			StatInfo statInfo=new StatInfo(fragmentClass,info,id);
			this.info.add(statInfo);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return info.size();
		}
		
		public static final class StatInfo{
			public final Class<?> type;
			public final Bundle bundle;

			/**
			 * Stores _info under "info" and _id under "_id" in the bundle that becomes the
			 * fragment's arguments.
			 */
			public StatInfo(Class<?> _type,String _info,String _id){
				type=_type;
				bundle=new Bundle();
				bundle.putString("info",_info);
				bundle.putString("_id",_id);
			}
			
			/**
			 * Parses "info", so "3" gives 3; a non-numeric value throws NumberFormatException.
			 */
			public int getId(){
				return Integer.parseInt(bundle.getString("info"));
			}
		}
		
	}

}
