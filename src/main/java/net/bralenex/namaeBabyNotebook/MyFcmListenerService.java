/*
 * Handles Firebase Cloud Messaging for the app. When a new push token is issued, it sends the
 * token with the app name to the server and records it in shared preferences. When a message
 * arrives, it logs the sender and data and turns the data's message text into a notification that
 * opens TopActivity when tapped.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.myoji_yurai.util.network.NetworkUtil;

public class MyFcmListenerService extends FirebaseMessagingService {
    private static final String TAG = "MyFcmListenerService";
	/**
	 * Sent with every token registration as the appName parameter.
	 */
	String appName = "namaeBabyNotebook";

	// プッシュ通知のトークンが発行された時に呼ばれるメソッド
	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		sendRegistrationToServer(token);
	}

	// プッシュ通知を受信したときに呼ばれるメソッド
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		String from = remoteMessage.getFrom();
		Map<String, String> data = remoteMessage.getData();
		Log.d(TAG, "from:" + from);
		Log.d(TAG, "data:" + data.toString());

		// データペイロードでもプッシュ通知でも、dataオブジェクトの中に'message'のキー名でメッセージが送信されている前提
		sendNotification(data.get("message").toString());
	}

	// 通知実行メソッド
	private void sendNotification(String message) {

    	// クリック後起動するアクティビティ選択
        Intent intent;
        intent = new Intent(this, TopActivity.class);
		// CLEAR_TOP closes any activities above an existing TopActivity in the task before it is
		// shown, instead of stacking another copy on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // プッシュ通知生成
        Resources resources = this.getResources();
        String title = resources.getString(R.string.app_name);
        // FLAG_IMMUTABLE stops holders of the PendingIntent from changing its intent; since the
        // request code is always 0 and the intent is the same, every notification shares one
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder;
        notificationBuilder = new NotificationCompat.Builder(this, "channelId")
					        	.setContentTitle(title)
					            .setSmallIcon(R.drawable.notification_transparent)                // 下敷き上部表示用アイコン（透明）
					            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher)) // 通知の拡張領域用アイコン（アプリアイコン）
					            .setContentText(message)
								.setTicker(title + ":" + message)
					            .setContentIntent(pendingIntent)
					            .setAutoCancel(true);

        // プッシュ実行
        // 0はnotification id
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A fixed id of 0 means each new message replaces the previous notification instead of
        // adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }

	private void sendRegistrationToServer(String token) {
	    // The address is the two string resources joined together, followed by the registration
	    // path.
	    String regUrl = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/userPushRegist.htm";
	    try
	    {
	    	List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("regId", token));
	        params.add(new BasicNameValuePair("appName", appName));
            Log.v("regId", "regId POST!");
            // The token and app name are sent as a form body in a POST to regUrl.
            new NetworkUtil().doGetHttp(regUrl, params);
            // 旧regIDとして保持
            SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE );
            SharedPreferences.Editor editor = prefs.edit();
            // These preferences are written only after the request call returns; if it throws, the
            // catch skips them, and the earlier oldregId and unRegCheck stay as they were.
            editor.putString("oldregId",token);
            editor.putString("unRegCheck", "");
            editor.commit();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }

	}
}
