/*
 * Shows the signed-in user's list of received childbirth gifts, fetched from the server each time
 * the screen resumes. onResume shows a spinner dialog and starts a worker thread. The thread's run
 * method posts the stored email and hashed password, keeps the raw reply in responseText, and
 * signals handler. On the UI thread, handler parses the JSON into result, shows or hides the
 * empty-list message, redraws the list and closes the dialog. The list adapter reads result
 * directly; tapping a row opens a detail screen with that row's position, and a button opens the
 * edit screen.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import jp.sharakova.android.urlimageview.UrlImageView;

import org.json.JSONArray;
import org.json.JSONException;

public class ChildbirthGiftActivity extends TemplateActivity implements Runnable {


	private AdView adView;
	
	/**
	 * Raw server reply, written by the worker thread in run and read by handler; null when doGet
	 * failed.
	 */
	String responseText;
	/**
	 * Rows for the list adapter, one map per gift keyed by the JSON field names; it starts empty
	 * so getCount returns 0 before the first reply, and handler replaces it whole.
	 */
	List<HashMap<String,String>> result = new ArrayList<HashMap<String,String>>();
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (isFinishing() || isDestroyed()) return;

	  		// A null, empty or "fail" reply leaves the previous list and message as they were;
	  		// only the dialog is dismissed below.
	  		if (responseText != null && responseText.length() != 0 && !responseText.equals("fail")) {
		
				result = parseJSON(responseText);
				
				if (result == null || result.size() == 0) {
					TextView noResistTextView = (TextView) findViewById(R.id.NoResistTextView);
					noResistTextView.setVisibility(View.VISIBLE);
				} else {
					TextView noResistTextView = (TextView) findViewById(R.id.NoResistTextView);
					noResistTextView.setVisibility(View.GONE);
					
					ListView giftListView = (ListView) findViewById(R.id.giftListView);
					// invalidateViews makes the list redraw its rows, so getView runs again
					// against the new result.
					giftListView.invalidateViews();
				}
	  		}
			
			// Reached for every reply, good or failed, so the dialog shown in onResume closes
			// either way.
			progressDialog.dismiss();
		}
	};

	private ProgressDialog progressDialog;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView( R.layout.child_birth_gift );

		WebView webView = (WebView) findViewById(R.id.appsWebView);
		webView.loadUrl("file:///android_asset/apps.html");
		// Links tapped in the bundled page are handed to another app through ACTION_VIEW instead
		// of loading here; returning true tells the WebView the URL has been handled.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if(url == null) return true;

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

				startActivity(intent);

				return true;
			}
		});
		webView.setVerticalScrollBarEnabled(false);
		
		// Keeps touch scrolling horizontal: ACTION_DOWN saves its Y in m_downY, and later move, up
		// and cancel events are given that same Y. Returning false lets the WebView still handle
		// the changed event.
		webView.setOnTouchListener(
        		new WebView.OnTouchListener() {
        			public boolean onTouch(View v, MotionEvent event) {
        		switch (event.getAction()) {
        		case MotionEvent.ACTION_DOWN:
        			m_downY = event.getY();
        			break;

        		case MotionEvent.ACTION_UP:
        		case MotionEvent.ACTION_MOVE:
        		case MotionEvent.ACTION_CANCEL:
        			event.setLocation(event.getX(), m_downY);
        			break;
        		}

        		return false;
        			}
        		}
        );

		Button giftRegistButton = (Button) findViewById(R.id.giftRegistButton);
		giftRegistButton.setOnClickListener(giftRegistListener);

		ListView giftListView = (ListView) findViewById(R.id.giftListView);
		final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		   
		giftListView.setAdapter(
			new BaseAdapter() {
				@Override
				public int getCount() {

					return result.size();
				        
				}
					
				@Override
				public Object getItem(int position) {

					return result.get(position);
   
				}
				
				@Override
				public long getItemId(int position) {

				    // The position doubles as the id, so ids only match the current contents of
				    // result.
				    return position;
				        
				}
			
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
				   
					View view = layoutInflater.inflate(R.layout.child_birth_gift_list, null);
					final TextView nameTextView = (TextView) view.findViewById(R.id.nameTextView);
					final TextView dateTextView = (TextView) view.findViewById(R.id.dateTextView);
					final TextView itemTextView = (TextView) view.findViewById(R.id.itemTextView);
					final TextView returnTextView = (TextView) view.findViewById(R.id.returnTextView);
					final UrlImageView giftImageView = (UrlImageView) view.findViewById(R.id.giftImageView);
					
					// Every key read below was filled by parseJSON for each row it built.
					HashMap<String, String> dic = result.get(position);
					
					nameTextView.setText("頂いた方　" + dic.get("NAME").toString());
					dateTextView.setText("頂いた日　" + dic.get("GIFTDATE").toString());
					itemTextView.setText("品物名　" + dic.get("ITEM").toString());
					
					// RETURNFLG "0" shows the return gift as not yet sent and "1" as sent; any
					// other value leaves the status blank after the label.
					if(dic.get("RETURNFLG").toString().equals("0")){
						returnTextView.setText("内祝い　未");
					} else if(dic.get("RETURNFLG").toString().equals("1")){
						returnTextView.setText("内祝い　済");
					} else {
						returnTextView.setText("内祝い　");
					}
			        
					try {
						// キャッシュ回避のため用
						// 　現在時刻（ミリ秒）を２分で割った数値
						long time = Calendar.getInstance().getTimeInMillis();
						
						// The query value time/120000 stays the same for two-minute windows, for
						// example 359999 ms gives 2 and 360000 ms gives 3. Any exception while
						// building or setting the URL is swallowed, leaving the image empty.
						giftImageView.setImageUrl(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/babyNotebook/uploadImages/" + dic.get("GIFTIMAGE") + "?" + time/(120000));
					} catch (Exception e) {
						
					}
					
			        return view;
				}
			}
		);


		giftListView.setOnItemClickListener(
				new ListView.OnItemClickListener() {
					@Override
					public void onItemClick(
							AdapterView<?> parent,
							View clickedView,
							int position,
							long id
					) {
						Intent intent = new Intent(getApplication(), ChildbirthGiftLookActivity.class);
						// Only the list index is passed to the detail screen, not the gift id.
						intent.putExtra("position", position);
						startActivity(intent);
					}
				}
		);

		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();

		// The ad view from the layout is removed and a new one built in code is appended to the
		// same parent, sized by getAdSize.
		ViewGroup parent = (ViewGroup)adView.getParent();
		parent.removeView(adView);


		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		AdSize adSize = getAdSize();
		adView.setAdSize(adSize);
		parent.addView(adView);

		adView.loadAd(adRequest);

	}


	/** ダウンした位置のY座標を保存するための変数 */
	float m_downY;

	View.OnClickListener giftRegistListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Intent intent = new Intent(getApplication(),ChildbirthGiftEditActivity.class);
			startActivity(intent);

		}
	};


	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void onResume() {
		super.onResume();

		adView.resume();

		// A new dialog is built on every resume and shown before the thread starts, so handler has
		// a dialog to dismiss when the reply arrives.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("通信中");
		progressDialog.setMessage("データ取得中・・・");
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();

		new Thread(this).start();
	}

	@Override
	public void run() {
		// Runs off the UI thread; doGet blocks on the network, then sendEmptyMessage hands control
		// back to handler on the UI thread.
		responseText = doGet();
		handler.sendEmptyMessage(0);
	}

	/**
	 * Turns each array element into a map of six string fields; a GIFTDATE that is JSON null,
	 * whose toString is "null", is stored as an empty string. A JSONException, such as a missing
	 * field or a reply that is not an array, ends the loop and returns the rows parsed so far,
	 * possibly none.
	 */
	public List<HashMap<String,String>> parseJSON(String str) {

		List<HashMap<String, String>> gifts = new ArrayList<HashMap<String, String>>();
		try {
			JSONArray jsonArray = new JSONArray(str);
			
			for(int i = 0; i < jsonArray.length(); i ++){

				HashMap<String, String> dic = new HashMap<String, String>();

				dic.put("NAME", jsonArray.getJSONObject(i).get("NAME").toString());
				if(jsonArray.getJSONObject(i).get("GIFTDATE").toString().equals("null")) {
					dic.put("GIFTDATE", "");
				} else {
					dic.put("GIFTDATE", jsonArray.getJSONObject(i).get("GIFTDATE").toString());
				}
				dic.put("ITEM", jsonArray.getJSONObject(i).get("ITEM").toString());
				dic.put("RETURNFLG", jsonArray.getJSONObject(i).get("RETURNFLG").toString());
				dic.put("GIFTIMAGE", jsonArray.getJSONObject(i).get("GIFTIMAGE").toString());
				dic.put("CHILDBIRTHGIFTID", jsonArray.getJSONObject(i).get("CHILDBIRTHGIFTID").toString());
				
				gifts.add(dic);
			}


		} catch (JSONException e) {
		}

	    return gifts;
	}	
	

	/**
	 * Posts email and hashedPassword from private preferences, empty strings if absent, as a UTF-8
	 * form to the gift endpoint. Any exception or non-200 status returns null, which handler
	 * treats as a failed fetch.
	 */
	public String doGet() {

		try {

			List<NameValuePair> postParams = new ArrayList<NameValuePair>();

			SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

			postParams.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
			postParams.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));

			String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/childbirthGiftJSON.htm";
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));

			httpPost.setHeader("ClientName", "myojiAndroid"); //独自ヘッダ

			HttpClient hc = HttpClients.createDefault();
			HttpResponse response;

			response = hc.execute(httpPost);

			// The empty-message exception only routes a non-200 status into the catch below, which
			// returns null.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new Exception("");
			}    

			return EntityUtils.toString(response.getEntity(), "UTF-8");

		} catch (Exception e) {

			return null;
		}

	}


	@Override
	public void onPause() {
		// The ad is paused before the superclass pause runs.
		adView.pause();

		super.onPause();
	}


	@Override
	public void onDestroy() {
		// The ad view is released before the superclass teardown.
		adView.destroy();

		super.onDestroy();
	}

}
