package com.norvilio.forrest_s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.view.SelectPicPopuWindow;
import com.norvilio.forrest_s.view.ZoomImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public class AdsTest extends ScreenTest {

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static Bitmap picture() {
		return Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
	}

	private static void tap(AdapterView<?> view, int position) {
		view.performItemClick(null, position, position);
	}

	/** The picker the screen opens: "相册", a picture from the gallery, then the cropped picture. */
	private static void pickPicture(Activity activity) {
		Intent popup = shadowOf(activity).getNextStartedActivity();
		assertEquals(SelectPicPopuWindow.class.getName(), popup.getComponent().getClassName());
		shadowOf(activity).receiveResult(popup, SelectPicPopuWindow.PICK_PHOTO, null);
		Intent gallery = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture()));
	}

	/** What the screen before stores in the prefs: the server's answer to a call of the store. */
	private String post(String path, String prefKey) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("storeIds", PreferenceUtils.getPrefString(RuntimeEnvironment.getApplication(), "storeID", ""));
		String reply = UploadUtil.post(ConectionURL.HTTP + ConectionURL.urlStr + path, params, null);
		PreferenceUtils.setPrefString(RuntimeEnvironment.getApplication(), prefKey, reply);
		return reply;
	}

	@Test
	public void freeAdIsSentWithItsPicturesOncePerWaitingTime() throws Exception {
		logIn("1");
		Free_AD_Activity activity = Robolectric.buildActivity(Free_AD_Activity.class,
				new Intent().putExtra("viewType", 1)).setup().get();
		assertEquals("免费发布", text(activity, R.id.free_ad_publish));
		activity.findViewById(R.id.free_ad_publish).performClick();
		assertEquals("请输入广告标题！", toast());

		((EditText) activity.findViewById(R.id.free_ad_edit1)).setText("洗车打八折");
		((EditText) activity.findViewById(R.id.free_ad_edit2)).setText("本周内有效");
		assertEquals("5/140", text(activity, R.id.free_ad_count));
		AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.free_ad_gridView);
		for (int i = 0; i < 9; i++) {
			tap(grid, grid.getAdapter().getCount() - 1);
			pickPicture(activity);
		}
		assertEquals(10, grid.getAdapter().getCount());
		tap(grid, 9);
		assertEquals("图片数9张已满", toast());

		activity.findViewById(R.id.free_ad_publish).performClick();
		waitFor(() -> "发送成功".equals(toast()));
		JSONArray ads = backend.list("freeAds");
		JSONObject ad = ads.getJSONObject(ads.length() - 1);
		assertEquals("1", ad.getString("storeId"));
		assertEquals("洗车打八折", ad.getString("title"));
		assertEquals("本周内有效", ad.getString("content"));
		assertEquals(9, ad.getJSONArray("photos").length());
		assertNotNull(backend.album.get("advertising/1/" + ad.getString("photo")));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(activity.isFinishing());

		Free_AD_Activity again = Robolectric.buildActivity(Free_AD_Activity.class,
				new Intent().putExtra("viewType", 1)).setup().get();
		((EditText) again.findViewById(R.id.free_ad_edit1)).setText("再来一条");
		again.findViewById(R.id.free_ad_publish).performClick();
		waitFor(() -> toast().startsWith("您已在"));
		assertTrue(toast(), toast().endsWith("秒前发布过免费广告，请稍后再发布！！"));
		assertEquals(ads.length(), backend.list("freeAds").length());
	}

	@Test
	public void wonSlotGetsItsArtworkThenTheEditorCloses() throws Exception {
		logIn("1");
		post(ConectionURL.biddingIsSuccessPath, "bidId");
		BiddingADEditActivity activity = Robolectric.setupActivity(BiddingADEditActivity.class);
		assertEquals("您当前正在编辑的页面是\n河南省郑州市金水区\n首页第三页", text(activity, R.id.bidding_ad_area));
		activity.findViewById(R.id.bidding_ad_publish).performClick();
		assertEquals("请先添加图片", toast());

		activity.findViewById(R.id.bidding_view).performClick();
		pickPicture(activity);
		activity.findViewById(R.id.bidding_ad_publish).performClick();
		waitFor(() -> "暂无其他广告页面需要编辑，页面将在两秒后关闭".equals(toast()));
		assertEquals("3_biddingAD.jpg", backend.find("bidSlots", "id", "3").getString("photo"));
		assertNotNull(backend.album.get("bidAd/1/3_biddingAD.jpg"));
		assertEquals(2, backend.list("bidAds").length());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void adRecordsCountAndListEachKindPageByPageWithTheirPictures() throws Exception {
		logIn("1");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture().compress(Bitmap.CompressFormat.PNG, 100, png);
		backend.album.put("advertising/1/1_freeADCut.jpg", png.toByteArray());
		ADRecordActivity activity = Robolectric.setupActivity(ADRecordActivity.class);
		AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.ad_record_gird);
		final ListView list = (ListView) activity.findViewById(R.id.ad_record_list);
		waitFor(() -> "6".equals(text(grid.getAdapter().getView(0, null, grid), R.id.ad_record_grid_currentNum))
				&& list.getAdapter().getCount() == 6);
		String[] counts = { "6", "1", "1", "0" };
		for (int i = 0; i < 4; i++) {
			assertEquals(counts[i], text(grid.getAdapter().getView(i, null, grid), R.id.ad_record_grid_currentNum));
		}
		assertEquals("红包广告", text(activity, R.id.ad_record_title));
		View newest = list.getAdapter().getView(1, null, list);
		assertEquals("送出红包至【郑州市金水区】", text(newest, R.id.timeline_outline));
		assertEquals("共发放10份\n共1000积分\n已领取1份", text(newest, R.id.timeline_detail_text));
		assertEquals("18日", text(newest, R.id.timeline_day));

		activity.onLoad();
		waitFor(() -> list.getAdapter().getCount() == 7);
		assertEquals("加载数据成功", toast());
		assertEquals("2025年\n11月", text(list.getAdapter().getView(6, null, list), R.id.timeline_month));
		activity.onLoad();
		waitFor(() -> "没有更多的数据加载".equals(toast()));

		tap(grid, 2);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("参与竞价并获得广告位【首页第二页河南省郑州市金水区】",
				text(list.getAdapter().getView(1, null, list), R.id.timeline_outline));

		tap(grid, 1);
		waitFor(() -> list.getAdapter().getCount() == 2 && "免费广告".equals(text(activity, R.id.ad_record_title)));
		assertEquals("发布免费广告【夏季洗车八折】", text(list.getAdapter().getView(1, null, list), R.id.timeline_outline));
		list.performItemClick(null, 1, 1);
		waitFor(() -> {
			if (ShadowAlertDialog.getLatestAlertDialog() == null) {
				list.performItemClick(null, 1, 1);
			}
			return ShadowAlertDialog.getLatestAlertDialog() != null;
		});
		ZoomImageView zoom = (ZoomImageView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertNotNull(zoom.getDrawable());
	}

	@Test
	public void adRevenueShowsTheTotalAndThePayersPageByPage() throws Exception {
		logIn("1");
		ADRevenueActivity activity = Robolectric.setupActivity(ADRevenueActivity.class);
		final ListView list = (ListView) activity.findViewById(R.id.adrevenue_listView);
		waitFor(() -> "21.55".equals(text(activity, R.id.adrevenue_money)) && list.getAdapter().getCount() == 6);
		View newest = list.getAdapter().getView(1, null, list);
		assertEquals("用户:134****4444", text(newest, R.id.adrevenue_phone_l));
		assertEquals("3.00", text(newest, R.id.adrevenue_money_l));

		activity.onLoad();
		waitFor(() -> list.getAdapter().getCount() == 7);
		View oldest = list.getAdapter().getView(6, null, list);
		assertEquals("用户:139****5678", text(oldest, R.id.adrevenue_phone_l));
		assertEquals("5.05", text(oldest, R.id.adrevenue_money_l));
		assertEquals("用户:000****0000", text(list.getAdapter().getView(4, null, list), R.id.adrevenue_phone_l));
	}

	@Test
	public void adRecordsSayWhenThereAreNoneOrTheServerIsAway() throws Exception {
		logIn("1");
		ADRecordActivity activity = Robolectric.setupActivity(ADRecordActivity.class);
		final ListView list = (ListView) activity.findViewById(R.id.ad_record_list);
		waitFor(() -> list.getAdapter().getCount() == 6);
		tap((AdapterView<?>) activity.findViewById(R.id.ad_record_gird), 3);
		waitFor(() -> "暂无数据".equals(toast()));
		assertEquals(1, list.getAdapter().getCount());

		String server = ConectionURL.urlStr;
		ConectionURL.urlStr = "127.0.0.1:1/Forrest_H";
		try {
			activity.onRefresh();
			waitFor(() -> "连接异常".equals(toast()));
		} finally {
			ConectionURL.urlStr = server;
		}
	}
}
