/*
 * Shows a baby's growth on two growth-curve charts and offers seven buttons that each open a
 * per-check screen. onCreate builds the layout, adds both chart views and replaces the layout's ad
 * banner with one built in code. Each onResume shows a spinner and starts a thread whose run sends
 * two form requests in sequence, then signals the handler. The handler parses the check list into
 * result and the birth record into mamaChildbirthResultMap on the main thread, then invalidates
 * both charts. Their onDraw read those fields together with resultMap from the intent, and draw
 * only the background image until a check list and a birth date are present.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the Runnable run by the fetch thread started in onResume.
 */
public class BabyMedicalCheckActivity extends TemplateActivity implements Runnable {
	private ProgressDialog progressDialog;
	/**
	 * Stays 0 unless the intent brings a non-zero "page" extra. It is sent unchanged with
	 * both requests and passed on to every check button.
	 */
	int page;
	/**
	 * Raw body of the check-list request, or null when the request failed; written by run on the
	 * worker thread and read by the handler after its message.
	 */
	String checkJson;
	/**
	 * Parsed check entries, one map per JSON array element in server order; the charts join each
	 * point to the one before it in this order, not in date order.
	 */
	List<HashMap<String,String>> result;
    /**
     * Raw body of the birth-record request, or null on failure.
     */
    String mamaChildbirthInfoJson;
	/**
	 * Birth record with PREGNANTWEEKS, BLEEDING, CHILDBIRTHDATE and CHILDBIRTHTIME as strings;
	 * only CHILDBIRTHDATE is read here, as day zero of both charts.
	 */
	HashMap mamaChildbirthResultMap;
	/**
	 * Comes from the intent; the charts read SEX to pick the background image, and the 12-month
	 * chart reads HEIGHT and WEIGHT as its point at day zero.
	 */
	HashMap resultMap;
	LinearLayout linearLayout;
	Graph0_12View graph0_12View;
	Graph1_6View graph1_6View;

    private AdView adView;

    /**
     * Labels sent as strNumber to the look screen, one per check button, in order 1 to 7.
     */
    private String checkLabel1="1ヶ月";
    private String checkLabel2="3~4ヶ月";
    private String checkLabel3="6~7ヶ月";
    private String checkLabel4="9~10ヶ月";
    private String checkLabel5="1歳";
    private String checkLabel6="1歳6ヶ月";
    private String checkLabel7="2~6歳";

    @Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.baby_medical_check);

    	// The extras are read on every create, so a recreation keeps page and resultMap.
    	if(getIntent().getExtras() != null && getIntent().getExtras().getInt("page")!=0 ){
    		page=getIntent().getExtras().getInt("page");
    		if(getIntent().getSerializableExtra("resultMap")!=null) resultMap = (HashMap)getIntent().getSerializableExtra("resultMap");
    	}
    	// Buttons 1 to 7 each open the look screen with their own label and checkId; see the
    	// listeners at the end.
    	Button linkButton1=(Button)findViewById(R.id.babyMedicalCheck1Button);
    	linkButton1.setOnClickListener(babyMedicalCheck1ButtonListener);
    	Button linkButton2=(Button)findViewById(R.id.babyMedicalCheck2Button);
    	linkButton2.setOnClickListener(babyMedicalCheck2ButtonListener);
    	Button linkButton3=(Button)findViewById(R.id.babyMedicalCheck3Button);
    	linkButton3.setOnClickListener(babyMedicalCheck3ButtonListener);
    	Button linkButton4=(Button)findViewById(R.id.babyMedicalCheck4Button);
    	linkButton4.setOnClickListener(babyMedicalCheck4ButtonListener);
    	Button linkButton5=(Button)findViewById(R.id.babyMedicalCheck5Button);
    	linkButton5.setOnClickListener(babyMedicalCheck5ButtonListener);
    	Button linkButton6=(Button)findViewById(R.id.babyMedicalCheck6Button);
    	linkButton6.setOnClickListener(babyMedicalCheck6ButtonListener);
    	Button linkButton7=(Button)findViewById(R.id.babyMedicalCheck7Button);
    	linkButton7.setOnClickListener(babyMedicalCheck7ButtonListener);

    	linearLayout = (LinearLayout)findViewById(R.id.linearLayout2);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Scale factor relative to a 320-unit-wide layout: on a 1080-pixel-wide screen it is
        // 3.375, so the first chart is sized 978 by 1198 pixels.
        float viewDensity=metrics.widthPixels/320f;

		TextView textView0=new TextView(BabyMedicalCheckActivity.this);
		textView0.setText("成長曲線(12ヶ月まで)");
		linearLayout.addView(textView0);

		graph0_12View= new Graph0_12View(BabyMedicalCheckActivity.this);
		LinearLayout.LayoutParams graph0_12lp=new LinearLayout.LayoutParams((int)(290*viewDensity),(int)(355*viewDensity));
		graph0_12View.setLayoutParams(graph0_12lp);
		linearLayout.addView(graph0_12View);

		TextView textView1=new TextView(BabyMedicalCheckActivity.this);
		textView1.setText("成長曲線(6歳まで)");
		linearLayout.addView(textView1);

		graph1_6View= new Graph1_6View(BabyMedicalCheckActivity.this);
		LinearLayout.LayoutParams graph1_6lp=new LinearLayout.LayoutParams((int)(290*viewDensity),(int)(365*viewDensity));
		graph1_6View.setLayoutParams(graph1_6lp);
		linearLayout.addView(graph1_6View);

        // The AdView from the layout only supplies its parent: it is removed, and a new one gets
        // the ad unit and the size from getAdSize() before loadAd, then is appended as the
        // parent's last child.
        adView = (AdView)this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        ViewGroup parent = (ViewGroup)adView.getParent();
        parent.removeView(adView);
        adView = new AdView(BabyMedicalCheckActivity.this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        parent.addView(adView);
        adView.loadAd(adRequest);
    }

    @Override
    public void onStart(){
    	super.onStart();
    }

    @Override
    public void onStop(){
    	super.onStop();
    }

    @Override
    public void onResume(){
    	super.onResume();
        adView.resume();

		// Data is fetched again on every resume, so coming back from the look screen redraws the
		// charts with current server data; a new spinner is made each time and the handler
		// dismisses it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("通信中");
		progressDialog.setMessage("データ取得中・・・");
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		// The two network calls must not run on the main thread, so they run in run on this
		// thread.
		Thread thread = new Thread(this);
		thread.start();
    }

	@Override
	public void run() {
		// The requests run one after the other; message 0 is sent only once both have returned,
		// each being null on failure.
		checkJson = doGet();
        mamaChildbirthInfoJson = doGetMamaChildBirthInfo();
		handler.sendEmptyMessage(0);
	}
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch the views and the dialog.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			// The thread can finish after the user has left; a finishing or destroyed activity's
			// dialog and views are then left alone.
			if(isFinishing() || isDestroyed()) return;
			// A null, empty or "fail" body leaves result or mamaChildbirthResultMap as it was, so
			// the charts keep earlier data or stay empty.
			if(checkJson != null && checkJson.length() != 0 && !checkJson.equals("fail")){result=parseJSON(checkJson);}
            if(mamaChildbirthInfoJson != null && mamaChildbirthInfoJson.length() != 0 && !mamaChildbirthInfoJson.equals("fail")){mamaChildbirthResultMap=parseMamaChildbirthInfoJSON(mamaChildbirthInfoJson);}
			// invalidate makes both onDraw methods run again with the new fields.
			graph0_12View.invalidate();
			graph1_6View.invalidate();
			progressDialog.dismiss();
		}
	};
	/**
	 * Each array element must hold all six keys; the first JSONException ends the loop, and the
	 * list keeps the entries parsed before it, or none if the text is not an array. Values go
	 * through toString, so a JSON null becomes the string "null".
	 */
	public List<HashMap<String,String>> parseJSON(String jsonString){
		List<HashMap<String,String>> result=new ArrayList<HashMap<String,String>>();
		try{
			JSONArray ja=new JSONArray(jsonString);
			for (int i=0; i<ja.length(); i++) {
				HashMap<String,String> map=new HashMap<String,String>();
				map.put("CHECKDATE",ja.getJSONObject(i).get("CHECKDATE").toString());
				map.put("HEIGHT",ja.getJSONObject(i).get("HEIGHT").toString());
				map.put("WEIGHT",ja.getJSONObject(i).get("WEIGHT").toString());
				map.put("CHEST",ja.getJSONObject(i).get("CHEST").toString());
				map.put("HEAD",ja.getJSONObject(i).get("HEAD").toString());
				map.put("CHECKID",ja.getJSONObject(i).get("CHECKID").toString());
				result.add(map);
			}
		}catch(JSONException je){}
		return result;
	}

    /**
     * Reads four keys from one JSON object; a missing key stops there, and the map keeps only the
     * keys read before it.
     */
    public HashMap<String,String> parseMamaChildbirthInfoJSON(String mamaChildbirthInfoJson){
        HashMap<String,String> mamaBorn=new HashMap<String,String>();
        try{
            JSONObject json = new JSONObject(mamaChildbirthInfoJson);
            mamaBorn.put("PREGNANTWEEKS",json.get("PREGNANTWEEKS").toString());
            mamaBorn.put("BLEEDING",json.get("BLEEDING").toString());
            mamaBorn.put("CHILDBIRTHDATE",json.get("CHILDBIRTHDATE").toString());
            mamaBorn.put("CHILDBIRTHTIME",json.get("CHILDBIRTHTIME").toString());
        }catch(JSONException je){}
        return mamaBorn;
    }

	/**
	 * Posts email, hashedPassword and page as a UTF-8 form to babyMedicalCheckJSON.htm and returns
	 * the body only for status 200; any other status is thrown as an exception, so it ends in the
	 * same null return as a network or I/O error.
	 */
	public String doGet() {
		try{
			List<NameValuePair> parameters=new ArrayList<NameValuePair>();
			// Credentials come from the app's private preferences and are empty strings when
			// absent.
			SharedPreferences sp = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
			parameters.add(new BasicNameValuePair("email",sp.getString(getText(R.string.email).toString(), "")));
			parameters.add(new BasicNameValuePair("hashedPassword",sp.getString(getText(R.string.hashedPassword).toString(), "")));
			parameters.add(new BasicNameValuePair("page",Integer.toString(page)));
			HttpPost httpPost=new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/babyMedicalCheckJSON.htm");
			httpPost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
			httpPost.setHeader("ClientName", "myojiAndroid");
			CloseableHttpClient httpclient = HttpClients.createDefault();
			HttpResponse response=httpclient.execute(httpPost);
			StatusLine statusLine=response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if(statusCode==HttpStatus.SC_OK){
				return EntityUtils.toString(response.getEntity(),"UTF-8");
			}else{
				throw new Exception("");
			}
		}catch(Exception e){
			return null;
		}
	}

    /**
     * Same parameters, header and status handling as doGet, sent to mamaChildbirthInfoJSON.htm
     * instead.
     */
    public String doGetMamaChildBirthInfo(){
        try{
            List<NameValuePair> parameters=new ArrayList<NameValuePair>();
            SharedPreferences sp = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
            parameters.add(new BasicNameValuePair("email",sp.getString(getText(R.string.email).toString(), "")));
            parameters.add(new BasicNameValuePair("hashedPassword",sp.getString(getText(R.string.hashedPassword).toString(), "")));
            parameters.add(new BasicNameValuePair("page",Integer.toString(page)));
            HttpPost httpPost=new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/mamaChildbirthInfoJSON.htm");
            httpPost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
            httpPost.setHeader("ClientName", "myojiAndroid");
            CloseableHttpClient httpclient = HttpClients.createDefault();
            HttpResponse response=httpclient.execute(httpPost);
            StatusLine statusLine=response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if(statusCode==HttpStatus.SC_OK){
                return EntityUtils.toString(response.getEntity(),"UTF-8");
            }else{
                throw new Exception("");
            }
        }catch(Exception e){
            return null;
        }
    }

    @Override
    public void onPause(){
        // The ad is paused before the superclass call, resumed in onResume and destroyed in
        // onDestroy.
        adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }

    /**
     * Draws the chart from birth to 12 months in a 320-unit space scaled by viewDensity: x runs
     * from 18 at day 0 to 265 at day 365, and weight and height share the y range 30 to 328.
     */
    public class Graph0_12View extends View{
		float viewDensity;
		public Graph0_12View(Context context){
			super(context);
			viewDensity=0;
			setDrawingCacheEnabled(true);
		}
		@Override
		protected void onDraw(Canvas canvas){
			super.onDraw(canvas);

			DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Recomputed on every draw from the current display width, so the value set in the
			// constructor is overwritten before any use.
			viewDensity=metrics.widthPixels/320f;

			String sex="";
			if(resultMap!=null && resultMap.get("SEX")!=null){
				sex=resultMap.get("SEX").toString();
			}
            String date = "";
            if(mamaChildbirthResultMap!=null && mamaChildbirthResultMap.get("CHILDBIRTHDATE")!=null){
                // Drops any time part after a space; what remains must be year/month/day.
                date=mamaChildbirthResultMap.get("CHILDBIRTHDATE").toString().split(" ")[0];
            }
			// SEX "0" picks the graph0_12_0 image; any other value, or no SEX at all, picks
			// graph0_12_1.
			if(sex.equals("0")){
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.graph0_12_0);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				int bmp_width = bmp.getWidth();
				int bmp_height = bmp.getHeight();
				Rect src = new Rect(0, 0, bmp_width, bmp_height);
				// The bitmap is scaled by half of viewDensity, so a 580-pixel-wide image on a
				// 1080-pixel screen is drawn 978 pixels wide, the view width set in onCreate.
				Rect dst = new Rect(0, 0, (int)(bmp_width * viewDensity/2), (int)(bmp_height * viewDensity/2));
				canvas.drawBitmap(bmp, src, dst, paint);
			}else{
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.graph0_12_1);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				int bmp_width = bmp.getWidth();
				int bmp_height = bmp.getHeight();
				Rect src = new Rect(0, 0, bmp_width, bmp_height);
				Rect dst = new Rect(0, 0, (int)(bmp_width * viewDensity/2), (int)(bmp_height * viewDensity/2));
				canvas.drawBitmap(bmp, src, dst, paint);
			}

			// Plotting needs check entries, a birth date and a usable HEIGHT and WEIGHT in
			// resultMap; otherwise only the background image stays.
			if(result!=null && result.size()!=0 && date!=null && date.length()!=0 && resultMap!=null && resultMap.size()!=0 && resultMap.get("HEIGHT")!=null && resultMap.get("HEIGHT").toString().length()!=0 && !resultMap.get("HEIGHT").toString().equals("null") && resultMap.get("WEIGHT")!=null && resultMap.get("WEIGHT").toString().length()!=0 && !resultMap.get("WEIGHT").toString().equals("null")){
			}else{
				return;
			}

			String[] splitDate=date.split("/");
			int year=Integer.parseInt(splitDate[0]);
			int month=Integer.parseInt(splitDate[1]);
			int day=Integer.parseInt(splitDate[2]);
			// GregorianCalendar months are zero-based, hence month-1.
			GregorianCalendar gc=new GregorianCalendar(year, month-1, day);
			Paint paint=new Paint();
			paint.setAntiAlias(true);
			paint.setARGB(255, 255, 0, 0);
			paint.setStrokeWidth(viewDensity*2);

			// The starting weight from resultMap is always divided by 1000, and neither starting
			// value is clamped, unlike the check values below; 3000 gives 3.0 and y = 30 +
			// (14-3)*298/12 ≈ 303.2.
			double befWeight=Double.parseDouble(resultMap.get("WEIGHT").toString())/1000;
			double befHeight=Double.parseDouble(resultMap.get("HEIGHT").toString());
			canvas.drawPoint(18*viewDensity,(float)(30+(14-befWeight)*(298.0/12))*viewDensity,paint);
			canvas.drawPoint(18*viewDensity,(float)(30+(80-befHeight)*(298.0/60))*viewDensity,paint);
			// befDays, befWeight and befHeight hold the previous point, so each check is joined to
			// the one before it and the first to the starting point at day 0.
			int befDays=0;
			for(int i=0;i<result.size();i++){
				HashMap<String,String> map=result.get(i);
				String checkdate=map.get("CHECKDATE");
				// An entry without CHECKDATE ends drawing; points already drawn stay on the
				// canvas.
				if(checkdate==null){
					return;
				}
				String[] checkSplitDate=checkdate.split("/");
				int checkYear=Integer.parseInt(checkSplitDate[0]);
				int checkMonth=Integer.parseInt(checkSplitDate[1]);
				int checkDay=Integer.parseInt(checkSplitDate[2]);
				GregorianCalendar checkGc = new GregorianCalendar(checkYear,checkMonth-1,checkDay);
				// Whole days from birth, by truncating the millisecond difference; a check 30 days
				// after birth lands at x = 18 + 30*247/365 ≈ 38.3.
				int checkDiffDays = (int)((checkGc.getTime().getTime() - gc.getTime().getTime())/1000 / (60*60*24));
				if(checkDiffDays<=365){//0-12ヶ月
					double weight=Double.parseDouble(map.get("WEIGHT"));
					// Weights above 100 are divided by 1000, so 3200 and 3.2 both plot as 3.2;
					// then weight is clamped to 2..14 and height to 20..80, which keeps every
					// point inside the plot area.
					if(weight>100){weight=weight/1000;}
					double height=Double.parseDouble(map.get("HEIGHT"));if(weight>14){weight=14;}else if(weight<2){weight=2;}if(height>80){height=80;}else if(height<20){height=20;}
					paint.setStrokeWidth(viewDensity*2);
					canvas.drawPoint((float)(18+checkDiffDays*(247.0/365))*viewDensity,(float)(30+(14-weight)*(298.0/12))*viewDensity,paint);
					canvas.drawPoint((float)(18+checkDiffDays*(247.0/365))*viewDensity,(float)(30+(80-height)*(298.0/60))*viewDensity,paint);
					paint.setStrokeWidth(viewDensity*1);
					canvas.drawLine((float)(18+checkDiffDays*(247.0/365))*viewDensity,(float)(30+(14-weight)*(298.0/12))*viewDensity,(float)(18+befDays*(247.0/365))*viewDensity,(float)(30+(14-befWeight)*(298.0/12))*viewDensity,paint);
					canvas.drawLine((float)(18+checkDiffDays*(247.0/365))*viewDensity,(float)(30+(80-height)*(298.0/60))*viewDensity,(float)(18+befDays*(247.0/365))*viewDensity,(float)(30+(80-befHeight)*(298.0/60))*viewDensity,paint);
					befWeight=weight;
					befHeight=height;
					befDays=checkDiffDays;
				}else{
					if(map.get("CHECKID").toString().equals("5")){
						double weight=Double.parseDouble(map.get("WEIGHT"));
						if(weight>100){weight=weight/1000;}
						double height=Double.parseDouble(map.get("HEIGHT"));if(weight>14){weight=14;}else if(weight<2){weight=2;}if(height>80){height=80;}else if(height<20){height=20;}
						paint.setStrokeWidth(viewDensity*2);
						canvas.drawPoint((float)(18+(365)*(247.0/365))*viewDensity,(float)(30+(14-weight)*(298.0/12))*viewDensity,paint);
						canvas.drawPoint((float)(18+(365)*(247.0/365))*viewDensity,(float)(30+(80-height)*(298.0/60))*viewDensity,paint);
						paint.setStrokeWidth(viewDensity*1);
						canvas.drawLine((float)(18+(365)*(247.0/365))*viewDensity,(float)(30+(14-weight)*(298.0/12))*viewDensity,(float)(18+befDays*(247.0/365))*viewDensity,(float)(30+(14-befWeight)*(298.0/12))*viewDensity,paint);
						canvas.drawLine((float)(18+(365)*(247.0/365))*viewDensity,(float)(30+(80-height)*(298.0/60))*viewDensity,(float)(18+befDays*(247.0/365))*viewDensity,(float)(30+(80-befHeight)*(298.0/60))*viewDensity,paint);
						break;
					}
				}
			}
		}
	}

	/**
	 * Draws the chart from 1 to 6 years: x is 18 at day 365 and 100 at day 730, then grows 41.25
	 * units per year to 265 at day 2190; weight 7..31 and height 5..125 share the y range 30 to
	 * 338.
	 */
	public class Graph1_6View extends View{
		float viewDensity;
		public Graph1_6View(Context context){
			super(context);
			viewDensity=0;
			setDrawingCacheEnabled(true);
		}
		@Override
		protected void onDraw(Canvas canvas){
			super.onDraw(canvas);

			DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
			viewDensity=metrics.widthPixels/320f;

			String sex="";
			if(resultMap!=null && resultMap.get("SEX")!=null){
				sex=resultMap.get("SEX").toString();
			}
            String date = "";
            if(mamaChildbirthResultMap!=null && mamaChildbirthResultMap.get("CHILDBIRTHDATE")!=null){
                date=mamaChildbirthResultMap.get("CHILDBIRTHDATE").toString().split(" ")[0];
            }
			if(sex.equals("0")){
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.graph1_6_0);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				int bmp_width = bmp.getWidth();
				int bmp_height = bmp.getHeight();
				Rect src = new Rect(0, 0, bmp_width, bmp_height);
				Rect dst = new Rect(0, 0, (int)(bmp_width * viewDensity/2), (int)(bmp_height * viewDensity/2));
				canvas.drawBitmap(bmp, src, dst, paint);
			}else{
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.graph1_6_1);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				int bmp_width = bmp.getWidth();
				int bmp_height = bmp.getHeight();
				Rect src = new Rect(0, 0, bmp_width, bmp_height);
				Rect dst = new Rect(0, 0, (int)(bmp_width * viewDensity/2), (int)(bmp_height * viewDensity/2));
				canvas.drawBitmap(bmp, src, dst, paint);
			}

			// Unlike the 12-month chart, HEIGHT and WEIGHT in resultMap are not needed here, since
			// this chart has no starting point at birth.
			if(result!=null && result.size()!=0 && date!=null && date.length()!=0){
			}else{
				return;
			}

			String[] splitDate=date.split("/");
			int year=Integer.parseInt(splitDate[0]);
			int month=Integer.parseInt(splitDate[1]);
			int day=Integer.parseInt(splitDate[2]);
			GregorianCalendar gc=new GregorianCalendar(year, month-1, day);
			Paint paint=new Paint();
			paint.setAntiAlias(true);
			paint.setARGB(255, 255, 0, 0);
			paint.setStrokeWidth(viewDensity*2);

			// Zero means no previous point yet; clamping keeps weight at least 7 and height at
			// least 5, so after the first point neither is zero and lines are drawn from then on.
			double befWeight=0;
			double befHeight=0;
			double befDays=0;
			for(int i=0;i<result.size();i++){
				HashMap<String,String> map=result.get(i);
				String checkdate=map.get("CHECKDATE");
				if(checkdate==null){
					return;
				}
				String[] checkSplitDate=checkdate.split("/");
				int checkYear=Integer.parseInt(checkSplitDate[0]);
				int checkMonth=Integer.parseInt(checkSplitDate[1]);
				int checkDay=Integer.parseInt(checkSplitDate[2]);
				GregorianCalendar checkGc = new GregorianCalendar(checkYear,checkMonth-1,checkDay);
				int checkDiffDays = (int)((checkGc.getTime().getTime() - gc.getTime().getTime())/1000 / (60*60*24));
				double diffdays;
				if(checkDiffDays<365 && map.get("CHECKID").toString().equals("5")){
					// a 1-year check taken before the first birthday is drawn at the start of the axis
					diffdays=0*(82.0/365);
				}else if(checkDiffDays<365){
					// Any other check before the first birthday is left off this chart.
					continue;
				}else{
					// From day 730 the slower scale applies: day 900 gives (900-730)*41.25/365 +
					// 82 ≈ 101.2, so x ≈ 119.2.
					diffdays=(checkDiffDays-365)*(82.0/365);
					if(checkDiffDays>=730){diffdays=(checkDiffDays-730)*(41.25/365)+82;}
				}
				double weight=Double.parseDouble(map.get("WEIGHT"));
				if(weight>100){weight=weight/1000;}
				// Same division above 100 as the 12-month chart; weight is then clamped to 7..31
				// and height to 5..125.
				double height=Double.parseDouble(map.get("HEIGHT"));if(weight>31){weight=31;}else if(weight<7){weight=7;}if(height>125){height=125;}else if(height<5){height=5;}
				// The previous x is rebuilt from befDays with the same mapping; while befDays is
				// still 0 this gives -82, but no line is drawn then because befWeight is 0.
				double befDiffDays = (befDays-365)*(82.0/365);
				if(befDays>=730){befDiffDays=(befDays-730)*(41.25/365)+82;}
				paint.setStrokeWidth(viewDensity*2);
				canvas.drawPoint((float)(18+diffdays)*viewDensity,(float)(30+(31-weight)*(308.0/24))*viewDensity,paint);
				canvas.drawPoint((float)(18+diffdays)*viewDensity,(float)(30+(125-height)*(308.0/120))*viewDensity,paint);
				paint.setStrokeWidth(viewDensity*1);
				if(befWeight!=0)canvas.drawLine((float)(18+diffdays)*viewDensity,(float)(30+(31-weight)*(308.0/24))*viewDensity,(float)(18+befDiffDays)*viewDensity,(float)(30+(31-befWeight)*(308.0/24))*viewDensity,paint);
				if(befHeight!=0)canvas.drawLine((float)(18+diffdays)*viewDensity,(float)(30+(125-height)*(308.0/120))*viewDensity,(float)(18+befDiffDays)*viewDensity,(float)(30+(125-befHeight)*(308.0/120))*viewDensity,paint);
				befWeight=weight;
				befHeight=height;
				// An early CHECKID 5 check is stored as day 365, so the next line starts at x =
				// 18, where that point was drawn.
				befDays=checkDiffDays<365?365:checkDiffDays;
			}
		}
	}

    /**
     * Each listener opens BabyMedicalCheckLookActivity with the current page, its label and a
     * checkId from 1 to 7; the seven differ only in the label and the checkId.
     */
    View.OnClickListener babyMedicalCheck1ButtonListener=new View.OnClickListener(){
        @Override
        public void onClick(View view){
        	Intent intent = new Intent(getApplicationContext(),BabyMedicalCheckLookActivity.class);
        	intent.putExtra("strNumber", checkLabel1);
        	intent.putExtra("page", page);
        	intent.putExtra("checkId",1);
            startActivity(intent);
        }
    };

    View.OnClickListener babyMedicalCheck2ButtonListener=new View.OnClickListener(){
        @Override
        public void onClick(View view){
        	Intent intent = new Intent(getApplicationContext(),BabyMedicalCheckLookActivity.class);
        	intent.putExtra("strNumber", checkLabel2);
        	intent.putExtra("page", page);
        	intent.putExtra("checkId",2);
            startActivity(intent);
        }
    };

    View.OnClickListener babyMedicalCheck3ButtonListener=new View.OnClickListener(){
        @Override
        public void onClick(View view){
        	Intent intent = new Intent(getApplicationContext(),BabyMedicalCheckLookActivity.class);
        	intent.putExtra("strNumber", checkLabel3);
        	intent.putExtra("page", page);
        	intent.putExtra("checkId",3);
            startActivity(intent);
        }
    };

    View.OnClickListener babyMedicalCheck4ButtonListener=new View.OnClickListener(){
        @Override
        public void onClick(View view){
        	Intent intent = new Intent(getApplicationContext(),BabyMedicalCheckLookActivity.class);
        	intent.putExtra("strNumber", checkLabel4);
        	intent.putExtra("page", page);
        	intent.putExtra("checkId",4);
            startActivity(intent);
        }
    };

    View.OnClickListener babyMedicalCheck5ButtonListener=new View.OnClickListener(){
        @Override
        public void onClick(View view){
        	Intent intent = new Intent(getApplicationContext(),BabyMedicalCheckLookActivity.class);
        	intent.putExtra("strNumber", checkLabel5);
        	intent.putExtra("page", page);
        	intent.putExtra("checkId",5);
            startActivity(intent);
        }
    };

    View.OnClickListener babyMedicalCheck6ButtonListener=new View.OnClickListener(){
        @Override
        public void onClick(View view){
        	Intent intent = new Intent(getApplicationContext(),BabyMedicalCheckLookActivity.class);
        	intent.putExtra("strNumber", checkLabel6);
        	intent.putExtra("page", page);
        	intent.putExtra("checkId",6);
            startActivity(intent);
        }
    };

    View.OnClickListener babyMedicalCheck7ButtonListener=new View.OnClickListener(){
        @Override
        public void onClick(View view){
        	Intent intent = new Intent(getApplicationContext(),BabyMedicalCheckLookActivity.class);
        	intent.putExtra("strNumber", checkLabel7);
        	intent.putExtra("page", page);
        	intent.putExtra("checkId",7);
            startActivity(intent);
        }
    };
}
