/*
 * Shows the pregnancy checkups recorded for one child number (page) and a weight chart for the
 * mother. Each onResume opens a progress dialog and starts a worker thread that runs run(); run
 * fetches the checkup list and the mother's basic info in turn, then signals the handler. The
 * handler parses both replies on the UI thread, builds one button per checkup, shows a prompt when
 * no start weight is known, and redraws the chart. The worker writes checkupJson and
 * strMamaBasicInfo, the handler turns them into result and resultMap, and MamaWeightView.onDraw
 * reads result and resultMap to plot the weights.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so that the activity itself is the body of the background thread started in
 * onResume.
 */
public class MamaCheckupActivity extends TemplateActivity implements Runnable{

	private AdView adView;

    private ProgressDialog progressDialog;
    LinearLayout linearLayoutCheckup;
	/**
	 * Child number taken from the intent; it stays 0 when absent, is sent to both server endpoints
	 * and is passed on to the edit and detail screens.
	 */
	int page;
	/**
	 * Raw body from doGet, written on the worker thread; null when the request failed or the
	 * status was not 200.
	 */
	String checkupJson;
	/**
	 * Parsed checkups in server order; the chart walks this list from its last entry to its first.
	 */
	List<HashMap<String, String>> result;
	String strMamaBasicInfo;
	/**
	 * Holds the intent's map until the basic-info reply is parsed, then that reply's map; the
	 * chart takes its start weight from WEIGHT here.
	 */
	HashMap<String, String> resultMap;
    MamaWeightView mamaWeightView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.mama_checkup);

    	// A page of 0 counts as absent.
    	if(getIntent().getExtras() != null && getIntent().getExtras().getInt("page") != 0){
    		// The resultMap extra is read only when a non-zero page is present.
    		page = getIntent().getExtras().getInt("page");
    		if(getIntent().getSerializableExtra("resultMap") != null)
    			resultMap = (HashMap<String, String>) getIntent().getSerializableExtra("resultMap");
    	}

	    TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
	    // The child number is added to the layout title in full-width parentheses, and shows 0
	    // when no page was passed.
	    titleTextView.setText(titleTextView.getText()+ "（" + page + "人目）");

	    linearLayoutCheckup = (LinearLayout) findViewById(R.id.linearLayoutCheckup);

        Button checkupRegistButton = (Button) findViewById(R.id.checkupRegistButton);
	    checkupRegistButton.setOnClickListener(checkupRegistListener);

        Button weightAdviceButton = (Button) findViewById(R.id.weightAdviceButton);
        weightAdviceButton.setOnClickListener(weightAdviceListener);

        Button weightControlButton = (Button) findViewById(R.id.weightControlButton);
        weightControlButton.setOnClickListener(weightControlListener);

	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    // Chart coordinates are in units of a 320-wide screen; a 720-pixel-wide display gives
	    // 2.25, so the 280 by 110 view below becomes 630 by 247 pixels.
	    float density = dm.widthPixels/320.0f;

        LinearLayout linearLayoutGraph = (LinearLayout) findViewById(R.id.linearLayoutGraph);
        mamaWeightView = new MamaWeightView(this);
        // The drawing code uses x from 15 to 275 and y from 7 to 115 in these units, so text near
        // the bottom edge can be clipped by the 110 height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (280.0f * density), (int) (110.0f * density));
        mamaWeightView.setLayoutParams(params);
        mamaWeightView.setBackgroundColor(Color.WHITE);
        linearLayoutGraph.addView(mamaWeightView);

        // 広告の表示
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad view from the layout is replaced in its own container by a new one whose size
        // comes from the inherited getAdSize.
        ViewGroup adContainer = (ViewGroup) adView.getParent();
        adContainer.removeView(adView);
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adContainer.addView(adView);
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
	public void onResume() {
		super.onResume();
		adView.resume();

		// A new dialog and a new thread are created on each resume, so coming back from the edit
		// screen fetches fresh data.
		progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("通信中");
        progressDialog.setMessage("データ取得中・・・");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        Thread thread = new Thread(this);
	    thread.start();
	}

    /**
     * Created as a field on the UI thread, so handleMessage runs there and may touch views even
     * though the message is sent from the worker.
     */
    private Handler handler = new Handler(){
    	@Override
        public void handleMessage(Message msg){
    		// The worker can finish after the user has left the screen; touching views or the
    		// dialog then is skipped.
    		if(isFinishing() || isDestroyed()) return;
    		// On a failed checkup fetch the list is left as it was, so buttons from an earlier
    		// resume stay on screen.
    		if(checkupJson == null || checkupJson.length() == 0 || checkupJson.equals("fail")){
    			;//処理なし
    		}else{
	    		// Malformed JSON gives an empty or shortened list rather than an exception, so an
	    		// empty list shows the no-record text.
	    		result = parseJSON(checkupJson);

        		TextView NoResistTextView = (TextView) findViewById(R.id.NoResistTextView);
	        	NoResistTextView.setVisibility(View.GONE);
		    	// Needed because this runs after every resume; without it the buttons would be
		    	// added again each time.
		    	linearLayoutCheckup.removeAllViews();
		    	if(result != null && result.size() != 0){
			        // The map is final so each button's listener hands its own checkup to the
			        // detail screen.
			        for (final HashMap<String, String> checkup : result) {
			            Button checkupButton = new Button(MamaCheckupActivity.this);
			            checkupButton.setText(checkup.get("CHECKUPDATE"));
			            checkupButton.setBackgroundResource(R.drawable.button_normal_list_pink);
			            checkupButton.setTextAppearance(MamaCheckupActivity.this, android.R.style.TextAppearance_Small);
			            checkupButton.setOnClickListener(new View.OnClickListener() {
			                @Override
			                public void onClick(View v) {
				        	    Intent intent = new Intent(getApplication(), MamaCheckupLookActivity.class);
				        	    intent.putExtra("page", page);
		        	            intent.putExtra("resultMap", checkup);
		        	            startActivity(intent);
			                }
			            });
			            linearLayoutCheckup.addView(checkupButton);
			        }
		    	}else{
		        	NoResistTextView.setVisibility(View.VISIBLE);
		    	}
    		}

    		// The prompt is only ever made visible here, never hidden, so once shown it stays for
    		// the life of the screen.
    		if(strMamaBasicInfo == null || strMamaBasicInfo.length() == 0 || strMamaBasicInfo.equals("fail")){
				TextView comment = (TextView) findViewById(R.id.comment);
				comment.setVisibility(View.VISIBLE);
    		}else{
    			resultMap = parseMamaBasicInfoJSON(strMamaBasicInfo);
    			// A stored weight of "0.0" counts as not entered and, like a reply without a weight,
    			// shows the same prompt as a failed fetch.
    			if(resultMap.get("WEIGHT") == null || resultMap.get("WEIGHT").equals("0.0")){
    				TextView comment = (TextView) findViewById(R.id.comment);
    				comment.setVisibility(View.VISIBLE);
    			}
    		}

	        // Dismissed only after both replies are handled; invalidate makes onDraw use the new
	        // result and resultMap.
	        progressDialog.dismiss();
	        mamaWeightView.invalidate();
    	}
    };

	//サーバーとの通信
	@Override
	public void run() {
		// Both requests run one after the other on this thread, and the single message is sent
		// only when both fields are set, so the handler never sees half the data.
		checkupJson = doGet();
		strMamaBasicInfo = doGetMamaBasicInfo();
		handler.sendEmptyMessage(0);
	}

	/**
	 * Each array element must carry all thirteen keys; a missing key throws, the loop stops, and
	 * the entries read so far are returned. For example, three elements with WEEK missing from the
	 * second give a list of one. A JSON null value is stored as the text "null".
	 */
	public List<HashMap<String, String>> parseJSON(String json) {

        List<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;
		try {
			JSONArray jsonArray = new JSONArray(json);
	        for (int i = 0; i < jsonArray.length(); i++) {
	            map = new HashMap<String, String>();
	            map.put("CHECKUPDATE", jsonArray.getJSONObject(i).get("CHECKUPDATE").toString() );
	            map.put("WEEK", jsonArray.getJSONObject(i).get("WEEK").toString() );
	            map.put("WOMBLENGTH", jsonArray.getJSONObject(i).get("WOMBLENGTH").toString() );
	            map.put("ABDOMINALGIRTH", jsonArray.getJSONObject(i).get("ABDOMINALGIRTH").toString() );
	            map.put("BLOODPRESSURELOW", jsonArray.getJSONObject(i).get("BLOODPRESSURELOW").toString() );
	            map.put("BLOODPRESSUREHIGH", jsonArray.getJSONObject(i).get("BLOODPRESSUREHIGH").toString() );
	            map.put("EDEMA", jsonArray.getJSONObject(i).get("EDEMA").toString() );
	            map.put("ALBUMIN", jsonArray.getJSONObject(i).get("ALBUMIN").toString() );
	            map.put("URINE", jsonArray.getJSONObject(i).get("URINE").toString() );
	            map.put("WEIGHT", jsonArray.getJSONObject(i).get("WEIGHT").toString() );
	            map.put("ECHOIMAGE", jsonArray.getJSONObject(i).get("ECHOIMAGE").toString() );
	            map.put("OTHER", jsonArray.getJSONObject(i).get("OTHER").toString() );
	            map.put("MAMACHECKUPID", jsonArray.getJSONObject(i).get("MAMACHECKUPID").toString() );
	            result.add(map);
	        }
		} catch (JSONException e) {
		}

        return result;
	}

	/**
	 * Keys are copied in order until one is missing, so a reply without HEIGHT gives a map holding
	 * only MAMAIMAGE and no WEIGHT.
	 */
	public HashMap<String, String> parseMamaBasicInfoJSON(String json) {

        HashMap<String, String> map = new HashMap<String, String>();
		try {
			JSONObject jsonObject = new JSONObject(json);
            map.put("MAMAIMAGE", jsonObject.get("MAMAIMAGE").toString() );
            map.put("HEIGHT", jsonObject.get("HEIGHT").toString() );
            map.put("WEIGHT", jsonObject.get("WEIGHT").toString() );
            map.put("BLOODTYPE", jsonObject.get("BLOODTYPE").toString() );
		} catch (JSONException e) {
		}

        return map;
	}

	/**
	 * Opens the edit screen for a new checkup under the same child number.
	 */
	View.OnClickListener checkupRegistListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
    	    Intent intent = new Intent(getApplication(), MamaCheckupEditActivity.class);
    	    intent.putExtra("page", page);
    	    startActivity(intent);
		}
	};

	View.OnClickListener weightAdviceListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		     AlertDialog.Builder dlg = new AlertDialog.Builder(MamaCheckupActivity.this);
		     dlg.setMessage("通常は妊娠中の体重増加は全期間を通して7kgから12kgくらいが良いとされ、痩せている人は9-12kgくらいに、やや太っている方は5-12kgが良いとされています。\n妊娠後期には一気に体重が増えることもあり一週間あたり300-500g位が良いとされる目安ですが、食事をしたりしなかったりでも体重の変動はかなり大きくありますので、あまり体重の数値に一喜一憂することもありません。極端な増え方の場合には食事の仕方を見直しましょう。\n\n【監修:産婦人科医 山田 太郎先生】");
		    dlg.setPositiveButton("閉じる", null);
		    dlg.show();
		}
	};

	View.OnClickListener weightControlListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		     AlertDialog.Builder dlg = new AlertDialog.Builder(MamaCheckupActivity.this);
		     dlg.setMessage("妊娠初期は食事の内容は脂をたくさん使った塩分の多い外食はなるべく避けましょう。\n妊娠中期は安定していますが、ケーキ、チョコレートなど西洋的な高カロリーのものは浮腫など調子の悪さに影響しますので、なるべく控えましょう。\n母乳はお母さんの血液がそのまま出ると考えられるので、妊娠期間全体を通して、食べ物は和食中心でさっぱりしたカロリー抑えめ、ビタミン・ミネラルが豊富な食事をこころがけましょう。\n\n【監修:産婦人科医 山田 太郎先生】");
		    dlg.setPositiveButton("閉じる", null);
		    dlg.show();
		}
	};

    @Override
    public void onPause() {
        // Pauses the ad view, matching the resume call in onResume.
        adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }

    /**
     * Posts the saved email and hashed password from shared preferences, plus the page, as a UTF-8
     * form. Returns the body on status 200 and null for any other status or any exception, since
     * the thrown Exception is caught by the same block.
     */
    public String doGet(){

    	String results = "";
		try {
			URI uri;
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			SharedPreferences prefs = getSharedPreferences(this.getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			list.add(new BasicNameValuePair("email", prefs.getString(this.getText(R.string.email).toString(), "")));
			list.add(new BasicNameValuePair("hashedPassword", prefs.getString(this.getText(R.string.hashedPassword).toString(), "")));
			list.add(new BasicNameValuePair("page", Integer.toString(page)));
			// The address is the scheme and host from string resources plus a fixed path.
			uri = new URI(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/mamaCheckupJSON.htm");

			HttpPost httpPost = new HttpPost(uri);
			httpPost.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
			httpPost.setHeader("ClientName", "myojiAndroid");
			HttpClient httpClient = HttpClients.createDefault();

			HttpResponse res = httpClient.execute(httpPost);

			StatusLine status = res.getStatusLine(); // ステータスライン

			// サーバーからの応答のStatusCodeが200(OK)なら
			if(status.getStatusCode() == HttpStatus.SC_OK){
				HttpEntity entity = res.getEntity(); // サーバーから送られてきたデータ
				results = EntityUtils.toString(entity, "UTF-8");
			}else{
				throw new Exception("");
			}

		} catch (Exception e) {
			return null;
		}
		return results;
    }

    /**
     * Same request and error handling as doGet, sent to the basic-info endpoint; its result feeds
     * parseMamaBasicInfoJSON.
     */
    public String doGetMamaBasicInfo(){

    	String results = "";
		try {
			URI uri;
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			SharedPreferences prefs = getSharedPreferences(this.getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			list.add(new BasicNameValuePair("email", prefs.getString(this.getText(R.string.email).toString(), "")));
			list.add(new BasicNameValuePair("hashedPassword", prefs.getString(this.getText(R.string.hashedPassword).toString(), "")));
			list.add(new BasicNameValuePair("page", Integer.toString(page)));
			uri = new URI(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/mamaBasicInfoJSON.htm");

			HttpPost httpPost = new HttpPost(uri);
			httpPost.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
			httpPost.setHeader("ClientName", "myojiAndroid");
			HttpClient httpClient = HttpClients.createDefault();

			HttpResponse res = httpClient.execute(httpPost);

			StatusLine status = res.getStatusLine(); // ステータスライン

			// サーバーからの応答のStatusCodeが200(OK)なら
			if(status.getStatusCode() == HttpStatus.SC_OK){
				HttpEntity entity = res.getEntity(); // サーバーから送られてきたデータ
				results = EntityUtils.toString(entity, "UTF-8");
			}else{
				throw new Exception("");
			}
		} catch (Exception e) {
			return null;
		}
		return results;
    }

	/**
	 * Inner class so that onDraw can read the activity's result and resultMap fields directly.
	 */
	public class MamaWeightView extends View {

    	float viewDensity = 0.0f;

        public MamaWeightView(Context context) {
            super(context);
            setDrawingCacheEnabled(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

		    DisplayMetrics dm = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(dm);
		    // Recomputes the same width-based scale as onCreate, so drawing units match the layout
		    // size.
		    viewDensity = dm.widthPixels/320.0f;

            // Nothing is drawn until a start weight is known, either from the intent map or from
            // the basic-info reply.
            if(resultMap != null && resultMap.size() != 0 && resultMap.get("WEIGHT") != null) {
            	float weight = Float.parseFloat(resultMap.get("WEIGHT"));
            	// Axis top is the tens of the weight plus 30 kg, giving a 40 kg window. For weight
            	// 52.5: (int)52.5 = 52, 52/10 = 5, (5+3)*10 = 80, so the axis runs 80 to 40. For
            	// any positive weight, upperLimit - weight falls in (20, 30], which keeps the
            	// starting point inside the plot.
            	int upperLimit = ((int)weight/10 + 3 ) * 10;
            	int downLimit = upperLimit - 40;

                Paint paint = new Paint();

                paint.setAntiAlias(true);
                paint.setARGB(255, 0, 0, 0);
        		paint.setStrokeWidth(2.0f * viewDensity);
                // The weight axis runs from y 10 to 90 and the time axis from x 50 to 275.
                canvas.drawLine(50.0f* viewDensity, 10.0f* viewDensity, 50.0f* viewDensity, 90.0f* viewDensity, paint);
        		paint.setStrokeWidth(1.0f* viewDensity);
                canvas.drawLine(50.0f* viewDensity, 90.0f* viewDensity, 275.0f* viewDensity, 90.0f* viewDensity, paint);

                paint.setStyle(Paint.Style.FILL);
                paint.setARGB(255, 240, 240, 255);
                float avoidY = upperLimit - weight;
                avoidY -= 12;
                // Vertical scale is 2 units per kg, with y=10 at upperLimit and y=90 at downLimit.
                // The band spans 24 units (12 kg), from the start weight up to start + 12 kg. For
                // weight 52.5 with top 80: avoidY = 15.5, so the band covers y 41 to 65, which is
                // 64.5 kg down to 52.5 kg.
                RectF bottomCenterRect = new RectF(51* viewDensity,(10+(avoidY)*2) * viewDensity,271* viewDensity,((avoidY)*2+34)* viewDensity);// 四角形を定義
                canvas.drawRect(bottomCenterRect, paint);// 四角形を描画

                paint.setTextSize(8f* viewDensity);
                paint.setARGB(255, 127, 127, 127);
        		paint.setStrokeWidth(1.0f* viewDensity);
                // Month ticks sit every 20 units, from x 70 for month 1 to x 270 for month 11.
                // Labels are drawn on even months only; the first label switches the paint to
                // black with a one-pixel stroke, so the later ticks and all later text use that.
                for(int i = 1; i <= 11; i++){
                    float startX = (float) (50.0f + 20.0*i);
                    float startY = 87.0f;
                    float stopX = (float) (50.0f + 20.0*i);
                    float stopY = 90.0f;
                	canvas.drawLine(startX* viewDensity, startY* viewDensity, stopX* viewDensity, stopY* viewDensity, paint);
                	if(i%2 == 0){
                        paint.setARGB(255, 0, 0, 0);
                		paint.setStrokeWidth(1);
                    	canvas.drawText(i + "ヶ月", (40+20*i)* viewDensity, 100.0f* viewDensity, paint);
                	}
                }

                // Weight lines every 10 kg: full grid lines at upperLimit, -20 and -40 kg, and
                // short ticks at -10 and -30 kg.
                for(int i = 0; i <= 4; i++){
                	if(i%2 == 0){
                    	canvas.drawLine(50f * viewDensity,(i*20+10f)* viewDensity, 275f * viewDensity,(i*20+10f)* viewDensity, paint);
                    }else{
                        canvas.drawLine(50f * viewDensity,(i*20+10f)* viewDensity, 53f * viewDensity,(i*20+10f)* viewDensity, paint);
                    }
            		paint.setStrokeWidth(1);
            		// Labels come from a float, so a top of 80 gives "80.0kg", "70.0kg" and so on
            		// down to "40.0kg".
            		canvas.drawText(((float) upperLimit - 10*i) + "kg", 15f * viewDensity, (i*20+12f)* viewDensity, paint);
                }

        		paint.setStrokeWidth(1);
                canvas.drawText("(kg)", 43f * viewDensity, 7f * viewDensity, paint);

                paint.setTextSize(8f* viewDensity);
        		paint.setStrokeWidth(1);
                canvas.drawText("※", 80f * viewDensity, 115f * viewDensity, paint);
                paint.setARGB(255, 255, 0, 0);
        		paint.setStrokeWidth(2.0f* viewDensity);
                // Starting point at x=50 (week 0), unclamped; the upperLimit rule already puts it
                // inside the axis.
                canvas.drawPoint(50f * viewDensity, ((upperLimit-weight)*2+10) * viewDensity, paint);

                // Each segment runs from the previous plotted point to the current one; the first
                // starts at the start weight at week 0.
                double beforeWeight = weight;
                // 直前に描いた点の週数（最初は0週の位置から線を引く）
                int prevWeek = 0;
                if(result != null){
	                // Walks from the last entry to the first, joining each point to the one drawn
	                // just before it.
	                for (int i = result.size()-1; 0 <= i; i--) {
		        		paint.setStrokeWidth(2.0f* viewDensity);

                		// Weeks map to x at 14/3 units per week, about 4.29 weeks per 20-unit
                		// month; week 30 gives x 50 + 140 = 190, the month 7 tick.
                		double weightResult = Double.parseDouble(result.get(i).get("WEIGHT"));
	                	// A weight of 0 counts as not recorded; skipping it leaves beforeWeight
	                	// and prevWeek unchanged, so the line joins the next recorded point.
	                	if (weightResult == 0) {
	                		continue;
						} else if (weightResult > upperLimit) {
							weightResult = upperLimit;
						} else if (weightResult < downLimit) {
							weightResult = downLimit;
						}
	                	int week = Integer.parseInt(result.get(i).get("WEEK"));
	                	// Week 0 entries are skipped, since week 0 is already where the start
	                	// weight is drawn.
	                	if(week == 0){
	                		continue;
	                	}
	                	canvas.drawPoint((float)((50f + (week) * 4.666666666666666) * viewDensity), (float)((((upperLimit-weightResult)*2)+10) * viewDensity), paint);

		        		paint.setStrokeWidth(1.0f* viewDensity);

						if(beforeWeight > upperLimit){
							beforeWeight = upperLimit;
						}else if(beforeWeight < downLimit){
							beforeWeight = downLimit;
						}
				         // Drawn from the current point back to the previous one, using the
				         // clamped values.
				         canvas.drawLine((float)((50.0f +  (week) * 4.666666666666666) * viewDensity),
				        		         (float)(((upperLimit-weightResult)*2+10f)* viewDensity),
				        		         (float)((50.0f + (prevWeek) * 4.666666666666666) * viewDensity),
				        		         (float)(((upperLimit-beforeWeight)*2+10.0f)* viewDensity), paint);

						// Stored after clamping, so the next segment starts where this point was
						// drawn.
						beforeWeight = weightResult;
						prevWeek = week;
	                }
                }
            }
        }
    }
}
