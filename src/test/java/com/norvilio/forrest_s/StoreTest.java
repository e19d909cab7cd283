/*
 * Robolectric tests drive the store's screens against the backend that ScreenTest provides. Each
 * test logs in, starts an activity and acts on its views, then checks both what the screen shows
 * and what the backend stored. Replies come in asynchronously, so the tests wait for them with
 * waitFor, while idle and idleFor run pending main-thread work. Some tests hold the backend's
 * monitor so that replies come late. Others put entries in backend.broken so that a request path
 * fails or answers with text that is not JSON.
 */
package com.norvilio.forrest_s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.norvilio.forrest_s.entity.StoreCommentInfo;
import com.norvilio.forrest_s.entity.StorePicSInfo;
import com.norvilio.forrest_s.entity.StoreServiceInfo;
import com.norvilio.forrest_s.utils.ListUtil;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.utils.SaveBitmap;
import com.norvilio.forrest_s.view.PayDialog;
import com.norvilio.forrest_s.view.RefreshLayout;
import com.norvilio.forrest_s.view.SelectPicPopuWindow;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The store's screens: overview and reviews, store info and photos, services, coupons. */
public class StoreTest extends ScreenTest {

	/** Logs in and stores the profile prefs as HomeActivity.storeQuery does, with these photos. */
	private void logInWithProfile(String storeId, StorePicSInfo... photos) throws Exception {
		// Fills the preference keys from the backend's record for the store. The screens then show
		// the backend's name, profile, phone and address. If no photos are passed, the string for
		// an empty list is stored.
		logIn(storeId);
		JSONObject store = backend.storeById(storeId);
		Context context = RuntimeEnvironment.getApplication();
		PreferenceUtils.setPrefString(context, "storeName", store.getString("storeName"));
		PreferenceUtils.setPrefString(context, "storeProfile", store.getString("recommend"));
		PreferenceUtils.setPrefString(context, "storeTel", store.getString("telephone"));
		PreferenceUtils.setPrefString(context, "storeAddress", store.getString("storeAddress"));
		PreferenceUtils.setPrefString(context, "storePhotoInfo",
				ListUtil.List2String(new ArrayList<StorePicSInfo>(Arrays.asList(photos))));
	}

	/**
	 * EditText fields work too, since they are TextViews. A missing id or a view of another type
	 * throws; it does not return null.
	 */
	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the whole decor view, so ids in the title bar and in the content are both found.
	 */
	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The shown row of a list whose text view has the text, or null. */
	private static View row(ListView list, int id, String value) {
		// Pending main-thread work runs first, so rows from replies already handled are laid out.
		// Only laid-out children are searched, so a row that is not drawn yet is not found. The
		// returned view can be recycled later, so tests look it up again after the list changes.
		idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			View view = child.findViewById(id);
			if (view instanceof TextView && value.equals(((TextView) view).getText().toString())) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Reads the adapter's data, not the row views, and skips header and footer positions. Reviews
	 * that are loaded but not drawn are still counted. For example, with no header, one footer and
	 * 7 items, getCount is 8 and positions 0 to 6 are read.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			// Every item in that range must be a StoreCommentInfo, or the cast throws.
			names.add(((StoreCommentInfo) list.getItemAtPosition(i)).getUserName());
		}
		return names;
	}

	@Test
	public void overviewShowsTheProfileScoresAndReviewsByTab() throws Exception {
		logInWithProfile("1", new StorePicSInfo("门店", "front.jpg"));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture(Color.GREEN).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The JPEG goes into the backend album under the key the screen fetches it from. The wait
		// below then sees it written to the phone's photo folder.
		backend.album.put("store/13800000001/front.jpg", jpeg.toByteArray());
		final Store_Management_Activity activity = Robolectric.setupActivity(Store_Management_Activity.class);
		assertEquals("清泉洗车店", text(activity, R.id.store_text1));
		assertEquals("专业洗车，精细美容", text(activity, R.id.store_text2));
		assertEquals("0371-66660001", text(activity, R.id.store_text3));
		assertEquals("郑州市金水区花园路1号", text(activity, R.id.store_text4));
		final ViewGroup grid = (ViewGroup) activity.findViewById(R.id.store_manage_gridView);
		idle();
		assertEquals(1, grid.getChildCount());
		assertEquals("门店", text(grid.getChildAt(0), R.id.store1_pic_title));
		// the photo is loaded from the server and kept on the phone
		waitFor(() -> new File(SaveBitmap.setFilePath("13800000001/storePhoto"), "front.jpg").isFile());

		// The scores come from a separate request. The test polls until the total appears with its
		// 分 suffix, then reads the two sub-scores.
		waitFor(() -> "3.6分".equals(text(activity, R.id.store_manage_global)));
		assertEquals("3.4", text(activity, R.id.store_manage_skill_text));
		assertEquals("3.7", text(activity, R.id.store_manage_attitude_text));
		final ListView list = (ListView) activity.findViewById(R.id.store_manage_listView_sliding);
		// The first page holds five of the seven reviews. The tab labels still carry the full
		// counts: 7 in all, 5 good and 2 bad.
		waitFor(() -> names(list).size() == 5);
		assertEquals("全部(7)", text(activity, R.id.type1));
		assertEquals("好评(5)", text(activity, R.id.type2));
		assertEquals("差评(2)", text(activity, R.id.type3));
		assertEquals(Arrays.asList("郑先生", "吴女士", "周先生", "孙女士", "赵先生"), names(list));

		// Called directly, in place of a scroll. The second page appends the last two reviews
		// after the first five.
		activity.onLoad();
		waitFor(() -> names(list).size() == 7);
		assertEquals(Arrays.asList("李女士", "王先生"), names(list).subList(5, 7));

		// tab3 shows only the two bad reviews. tab2 shows the five good ones, which leave out 吴女士.
		activity.findViewById(R.id.tab3).performClick();
		waitFor(() -> names(list).equals(Arrays.asList("吴女士", "赵先生")));
		activity.findViewById(R.id.tab2).performClick();
		waitFor(() -> names(list).size() == 5 && !names(list).contains("吴女士"));
	}

	@Test
	public void reviewsStayWithTheirTabAndAFailedRequestEndsItsLoad() throws Exception {
		logInWithProfile("1");
		final Store_Management_Activity activity = Robolectric.setupActivity(Store_Management_Activity.class);
		final ListView list = (ListView) activity.findViewById(R.id.store_manage_listView_sliding);
		waitFor(() -> names(list).size() == 5);
		// the bad reviews come in after the user went back to all
		final int toasts = ShadowToast.shownToastCount();
		// Both clicks happen while the test holds the backend's monitor, so the bad-review reply
		// comes only after the user is back on the all tab. The 300 ms sleep lets the tab3 request
		// go out before the second click.
		synchronized (backend) {
			activity.findViewById(R.id.tab3).performClick();
			Thread.sleep(300);
			activity.findViewById(R.id.tab1).performClick();
		}
		// A new toast marks the late reply as handled. It must not replace the all tab's five
		// names or its count.
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(Arrays.asList("郑先生", "吴女士", "周先生", "孙女士", "赵先生"), names(list));
		assertEquals("全部(7)", text(activity, R.id.type1));
		// Reaching tab3 normally still loads its own two reviews.
		activity.findViewById(R.id.tab3).performClick();
		idle();
		assertEquals(Arrays.asList("吴女士", "赵先生"), names(list));
		// all the reviews come in after the user went to the bad ones
		final int refreshed = ShadowToast.shownToastCount();
		// This is the reverse case: the all-tab refresh is answered after the user has moved to
		// the bad tab. The bad tab's marker bg3 must stay shown, bg1 hidden, and the list must
		// keep the two bad reviews.
		synchronized (backend) {
			activity.findViewById(R.id.tab1).performClick();
			activity.onRefresh();
			Thread.sleep(300);
			activity.findViewById(R.id.tab3).performClick();
		}
		waitFor(() -> ShadowToast.shownToastCount() > refreshed);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bg3).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.bg1).getVisibility());
		assertEquals(Arrays.asList("吴女士", "赵先生"), names(list));

		// a tab whose reviews fail to come shows none of another tab's
		backend.broken.put("/est/rows.do", "");
		activity.findViewById(R.id.tab2).performClick();
		waitFor(() -> "服务器异常，数据加载失败".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(names(list).isEmpty());

		// a next page that fails ends the load, and the page after it is asked for again
		activity.findViewById(R.id.tab1).performClick();
		// The next page gets a reply that is not JSON. setLoading(true) puts the layout in the
		// state a pull-up leaves it in. The failure must show the no-more-data toast and leave no
		// footer.
		backend.broken.put("/est/rows.do", "not json");
		RefreshLayout refresh = (RefreshLayout) activity.findViewById(R.id.queue_refresh);
		refresh.setLoading(true);
		activity.onLoad();
		waitFor(() -> "没有更多的数据加载".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, list.getFooterViewsCount());
		// With the breakage cleared, onLoad asks for the same second page again. The list reaches
		// 7; it does not skip ahead.
		backend.broken.clear();
		activity.onLoad();
		waitFor(() -> names(list).size() == 7);
	}

	@Test
	public void theOverviewOutlivesLateAndFailedReplies() throws Exception {
		logInWithProfile("1");
		// Exceptions from threads without their own handler go into this list instead of passing
		// unseen. A crash on a reply thread after the activity is gone therefore fails the assert.
		// The old handler is restored in finally.
		final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			synchronized (backend) {
				// The whole lifecycle, up to destroy, runs while the backend's monitor is held.
				// Every start-up reply therefore arrives after the activity is destroyed, and
				// idleFor gives those replies a second to land.
				Robolectric.buildActivity(Store_Management_Activity.class).setup().pause().stop().destroy();
			}
			idleFor(Duration.ofSeconds(1));
			assertEquals(Collections.emptyList(), crashes);

			// the scores and a reply fail on the server
			backend.broken.put("/est/getSum.do", "");
			backend.broken.put("/est/feedback.do", "");
			Store_Management_Activity activity = Robolectric.setupActivity(Store_Management_Activity.class);
			((SlidingDrawer) activity.findViewById(R.id.store_manage_slidingDrawer)).open();
			final ListView list = (ListView) activity.findViewById(R.id.store_manage_listView_sliding);
			waitFor(() -> row(list, R.id.item_store_m_username, "郑先生") != null);
			// The reply button opens an AlertDialog whose custom view is the EditText, reached
			// through the shadow. The positive button sends the reply.
			row(list, R.id.item_store_m_username, "郑先生").findViewById(R.id.item_store_m_reply_btn).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText("感谢支持");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> "网络异常，回复失败".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(Collections.emptyList(), crashes);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void storeRepliesToAReview() throws Exception {
		logInWithProfile("1");
		final Store_Management_Activity activity = Robolectric.setupActivity(Store_Management_Activity.class);
		((SlidingDrawer) activity.findViewById(R.id.store_manage_slidingDrawer)).open();
		final ListView list = (ListView) activity.findViewById(R.id.store_manage_listView_sliding);
		waitFor(() -> row(list, R.id.item_store_m_username, "郑先生") != null);
		View item = row(list, R.id.item_store_m_username, "郑先生");
		// Store 1 may reply, so the button shows on a review that has no reply yet.
		assertEquals(View.VISIBLE, item.findViewById(R.id.item_store_m_reply_btn).getVisibility());
		item.findViewById(R.id.item_store_m_reply_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Sending with the field empty is refused with a toast. The dialog is then opened again
		// from the same row.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("回复内容不能为空！", ShadowToast.getTextOfLatestToast());

		item.findViewById(R.id.item_store_m_reply_btn).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("感谢支持，欢迎再来");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The row is looked up afresh on each poll because rows are rebuilt when the reply is
		// stored. The reply is shown with the 回复： prefix.
		waitFor(() -> {
			View shown = row(list, R.id.item_store_m_username, "郑先生");
			return shown != null && "回复：感谢支持，欢迎再来".equals(text(shown, R.id.item_store_m_reply));
		});
		View shown = row(list, R.id.item_store_m_username, "郑先生");
		// Once answered, the reply button is gone. The backend keeps the text as the first
		// feedback entry of review 107.
		assertEquals(View.GONE, shown.findViewById(R.id.item_store_m_reply_btn).getVisibility());
		assertEquals("感谢支持，欢迎再来",
				backend.find("reviews", "id", "107").getJSONArray("estFeedBack").getJSONObject(0).getString("context"));
	}

	/** The gallery: answers the media provider's query with the path of a picture file. */
	public static class Gallery extends ContentProvider {
		/**
		 * Set before the provider is registered and read on every query. It is static because
		 * Robolectric creates the provider instance itself.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query gets the same one-row cursor, whatever its URI, projection or selection.
			// The cursor holds only the DATA column, so any image id resolves to path.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Insert, delete and update change nothing; the tests only query this provider.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static Bitmap picture(int color) {
		// A solid 64 by 48 bitmap. Its width of 64 is what the upload check decodes back.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	/** A picture in the gallery, as a JPEG file of that name. */
	private static Uri galleryPicture(String name, int color) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		picture(color).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		Gallery.path = file.getAbsolutePath();
		Robolectric.setupContentProvider(Gallery.class, "media");
		return Uri.parse("content://media/external/images/media/1");
	}

	@Test
	public void storeInfoAndPhotosAreEditedAndSent() throws Exception {
		logInWithProfile("1");
		Store_Management_Activity overview = Robolectric.setupActivity(Store_Management_Activity.class);
		overview.findViewById(R.id.titlebar_image_right).performClick();
		// The title-bar button starts the info screen. Its intent is kept so the overview's result
		// can be delivered against it later.
		Intent toInfo = shadowOf(overview).getNextStartedActivity();
		ActivityController<Store_Infomation_Management_Activity> controller =
				Robolectric.buildActivity(Store_Infomation_Management_Activity.class, toInfo).setup();
		final Store_Infomation_Management_Activity info = controller.get();
		assertEquals("清泉洗车店", text(info, R.id.store_edit1));
		((EditText) info.findViewById(R.id.store_edit1)).setText("清泉洗车店花园路店");
		((EditText) info.findViewById(R.id.store_edit2)).setText("");
		((EditText) info.findViewById(R.id.store_edit3)).setText("0371-66668888");

		// the last cell adds a photo from the gallery
		GridView grid = (GridView) info.findViewById(R.id.store_info_gridView);
		// The last grid cell adds a photo. With no photos it is the only cell, so the count goes
		// from 1 to 2 after a pick.
		grid.performItemClick(null, grid.getCount() - 1, 0);
		Intent pick = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick result is delivered while the activity is paused, and the grid is checked after
		// resume. A real return from the gallery follows the same order.
		controller.pause();
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(galleryPicture("IMG_0001.jpg", Color.BLUE)));
		controller.resume();
		assertEquals(2, grid.getCount());

		// the photo's title is set on the photo screen
		grid.performItemClick(null, 0, 0);
		Intent toPic = shadowOf(info).getNextStartedActivity();
		Store_PicInfo_Activity picInfo = Robolectric.buildActivity(Store_PicInfo_Activity.class, toPic).setup().get();
		((EditText) picInfo.findViewById(R.id.store_picinfo_edittext)).setText("门头");
		picInfo.findViewById(R.id.titlebar_image_right).performClick();
		assertTrue(picInfo.isFinishing());
		// The photo screen finishes with result code 5. Its result intent, carrying the title, is
		// handed back to the info screen.
		assertEquals(5, shadowOf(picInfo).getResultCode());
		shadowOf(info).receiveResult(toPic, 5, shadowOf(picInfo).getResultIntent());

		// Sending succeeds with exactly one new toast. idleFor 3 s lets the screen finish with
		// result 2.
		final int toasts = ShadowToast.shownToastCount();
		info.findViewById(R.id.titlebar_image_right).performClick();
		waitFor(() -> ShadowToast.showedToast("发送成功"));
		idleFor(Duration.ofSeconds(3));
		assertTrue(info.isFinishing());
		assertEquals(2, shadowOf(info).getResultCode());
		assertEquals(toasts + 1, ShadowToast.shownToastCount());

		JSONObject store = backend.storeById("1");
		assertEquals("清泉洗车店花园路店", store.getString("storeName"));
		// The emptied profile field is stored as "--" and the other fields as typed. The photo
		// list holds only the new entry, since the profile began with none.
		assertEquals("--", store.getString("recommend"));
		assertEquals("0371-66668888", store.getString("telephone"));
		assertEquals("[{\"photos\":\"IMG_0001.jpg\",\"title\":\"门头\"}]", store.getJSONArray("storePhoto").toString());
		Bitmap uploaded = BitmapFactory.decodeByteArray(backend.album.get("store/13800000001/IMG_0001.jpg"), 0,
				backend.album.get("store/13800000001/IMG_0001.jpg").length);
		assertEquals(64, uploaded.getWidth());

		// Code 2 makes the overview show the new name, phone and photo title without being started
		// again.
		shadowOf(overview).receiveResult(toInfo, 2, null);
		assertEquals("清泉洗车店花园路店", text(overview, R.id.store_text1));
		assertEquals("0371-66668888", text(overview, R.id.store_text3));
		ViewGroup shown = (ViewGroup) overview.findViewById(R.id.store_manage_gridView);
		idle();
		assertEquals("门头", text(shown.getChildAt(0), R.id.store1_pic_title));
	}

	private void seedServices(int n) throws Exception {
		// Service i gets 10 × i points, so 服务3 holds 30 and 服务5 holds 50. All of them belong to
		// store 1 and have type "1".
		for (int i = 1; i <= n; i++) {
			backend.list("items").put(new JSONObject().put("id", i).put("storeId", "1").put("name", "服务" + i)
					.put("type", "1").put("integral", 10 * i).put("photo", i + "_service.jpg").put("status", "1"));
		}
	}

	private static List<String> services(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			// Like names, this reads adapter data between the header and footer positions.
			names.add(((StoreServiceInfo) list.getItemAtPosition(i)).getServiceItems());
		}
		return names;
	}

	@Test
	public void servicesAreListedAddedEditedAndDeleted() throws Exception {
		logIn("1");
		seedServices(5);
		final StoreServiceActivity activity = Robolectric.setupActivity(StoreServiceActivity.class);
		final ListView list = (ListView) activity.findViewById(R.id.store_service_listView);
		waitFor(() -> services(list).size() == 5);

		// The title-bar button toggles edit mode. One press enters it; the next leaves it and
		// saves any edited points. The later presses depend on this.
		activity.findViewById(R.id.titlebar_image_right).performClick();
		activity.findViewById(R.id.store_service_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.store_service_item)).setText("精致洗车");
		((EditText) dialog.findViewById(R.id.store_service_point)).setText("30");
		// Name and points are filled but no picture is set, so the add is refused.
		dialog.findViewById(R.id.store_service_btn_sure).performClick();
		assertEquals("请先完善信息再添加！", ShadowToast.getTextOfLatestToast());

		// the picture: source chosen in the pop-up, then the gallery, then the crop
		dialog.findViewById(R.id.store_service_image).performClick();
		Intent popup = shadowOf(activity).getNextStartedActivity();
		assertEquals(SelectPicPopuWindow.class.getName(), popup.getComponent().getClassName());
		shadowOf(activity).receiveResult(popup, SelectPicPopuWindow.PICK_PHOTO, null);
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture(Color.RED)));
		// With a picture the save goes through. The dialog closes, the service is stored with 30
		// points and type "1", and its picture is uploaded.
		dialog.findViewById(R.id.store_service_btn_sure).performClick();
		waitFor(() -> services(list).contains("精致洗车"));
		assertFalse(dialog.isShowing());
		JSONObject added = backend.find("items", "name", "精致洗车");
		assertEquals(30, added.getInt("integral"));
		assertEquals("1", added.getString("type"));
		assertNotNull(backend.album.get("items/1/" + added.getString("photo")));
		// the next service starts without the last one's picture
		activity.findViewById(R.id.store_service_btn).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.store_service_item)).setText("轮毂清洗");
		((EditText) dialog.findViewById(R.id.store_service_point)).setText("20");
		dialog.findViewById(R.id.store_service_btn_sure).performClick();
		assertEquals("请先完善信息再添加！", ShadowToast.getTextOfLatestToast());
		dialog.findViewById(R.id.store_service_btn_cancel).performClick();

		// the next page is fetched and shown
		assertEquals(5, services(list).size());
		activity.onLoad();
		waitFor(() -> services(list).size() == 6);
		assertEquals("服务1", services(list).get(5));

		// points edited in place and saved
		View row = row(list, R.id.store_service_list_item, "精致洗车");
		((EditText) row.findViewById(R.id.store_service_list_edit)).setText("45");
		// This press leaves edit mode and saves the typed 45.
		activity.findViewById(R.id.titlebar_image_right).performClick();
		waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(45, backend.find("items", "name", "精致洗车").getInt("integral"));

		// deleted in edit mode
		activity.findViewById(R.id.titlebar_image_right).performClick();
		// Deleting 服务5 removes it from the list and the backend, leaving 5 of the 6 items.
		row(list, R.id.store_service_list_item, "服务5").findViewById(R.id.store_service_list_cancel).performClick();
		waitFor(() -> !services(list).contains("服务5"));
		assertNull(backend.find("items", "name", "服务5"));
		assertEquals(5, backend.list("items").length());
		// leaving edit mode saves no points that the user did not edit
		activity.findViewById(R.id.titlebar_image_right).performClick();
		idle();
		assertEquals(45, backend.find("items", "name", "精致洗车").getInt("integral"));
		for (int i = 1; i <= 4; i++) {
			assertEquals(10 * i, backend.find("items", "name", "服务" + i).getInt("integral"));
		}
	}

	@Test
	public void aFailedSaveEndsItsDialogAndADeleteRemovesItsOwnRow() throws Exception {
		logIn("1");
		seedServices(5);
		final StoreServiceActivity activity = Robolectric.setupActivity(StoreServiceActivity.class);
		final ListView list = (ListView) activity.findViewById(R.id.store_service_listView);
		waitFor(() -> services(list).size() == 5);
		activity.findViewById(R.id.titlebar_image_right).performClick();
		activity.findViewById(R.id.store_service_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.store_service_item)).setText("精致洗车");
		((EditText) dialog.findViewById(R.id.store_service_point)).setText("30");
		// The same pop-up, pick and crop chain runs again. Each step takes the intent that the
		// previous result started.
		dialog.findViewById(R.id.store_service_image).performClick();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), SelectPicPopuWindow.PICK_PHOTO, null);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("data", picture(Color.RED)));
		// the save fails, or its reply is no JSON: the progress dialog goes
		String[][] failures = { { "", "网络异常" }, { "not json", "服务器异常，数据保存失败" } };
		// Each pair is a breakage of the save path and the toast expected for it. The latest
		// dialog, the progress one, must be closed afterwards. Resetting the toasts stops the next
		// pass from matching this one's toast.
		for (final String[] failure : failures) {
			backend.broken.put("/items/save.do", failure[0]);
			dialog.findViewById(R.id.store_service_btn_sure).performClick();
			waitFor(() -> failure[1].equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			ShadowToast.reset();
		}
		dialog.findViewById(R.id.store_service_btn_cancel).performClick();

		// a row's points edited, then two rows deleted, the second before the list is shown again
		((EditText) row(list, R.id.store_service_list_item, "服务3").findViewById(R.id.store_service_list_edit)).setText("15");
		View second = row(list, R.id.store_service_list_item, "服务4");
		View fourth = row(list, R.id.store_service_list_item, "服务2");
		second.findViewById(R.id.store_service_list_cancel).performClick();
		// Polls up to 1000 times, 10 ms apart, for the first delete to reach the backend, reading
		// under the backend's monitor. No idle runs here, so the second click uses the row view
		// held from before the first delete.
		boolean gone = false;
		for (int i = 0; i < 1000 && !gone; i++) {
			Thread.sleep(10);
			synchronized (backend) {
				gone = backend.find("items", "name", "服务4") == null;
			}
		}
		Thread.sleep(300);
		fourth.findViewById(R.id.store_service_list_cancel).performClick();
		// Each delete must remove its own row. Taking away two of five leaves 服务5, 服务3 and 服务1.
		waitFor(() -> backend.list("items").length() == 3);
		idle();
		assertEquals(Arrays.asList("服务5", "服务3", "服务1"), services(list));
		// a refused points save says so; the edit is sent again on the next save
		backend.broken.put("/items/update.do", "not json");
		activity.findViewById(R.id.titlebar_image_right).performClick();
		waitFor(() -> "服务器异常，数据修改失败".equals(ShadowToast.getTextOfLatestToast()));
		backend.broken.remove("/items/update.do");
		activity.findViewById(R.id.titlebar_image_right).performClick();
		activity.findViewById(R.id.titlebar_image_right).performClick();
		waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(15, backend.find("items", "name", "服务3").getInt("integral"));
	}

	@Test
	public void storeInfoIsCheckedAndAPhotoThatIsNotHereStopsTheUpload() throws Exception {
		logInWithProfile("1", new StorePicSInfo("门店", "gone.jpg"));
		final Store_Infomation_Management_Activity info = Robolectric.setupActivity(Store_Infomation_Management_Activity.class);
		EditText name = (EditText) info.findViewById(R.id.store_edit1);
		EditText phone = (EditText) info.findViewById(R.id.store_edit3);
		EditText address = (EditText) info.findViewById(R.id.store_edit4);
		View upload = info.findViewById(R.id.titlebar_image_right);
		// The checks run in order: name, phone, address. A name of one space counts as empty, and
		// a 7-digit phone is refused while 8 digits pass. The backend's name stays unchanged after
		// all three refusals.
		name.setText(" ");
		upload.performClick();
		assertEquals("店铺名称不能为空", ShadowToast.getTextOfLatestToast());
		name.setText("新店名");
		phone.setText("6666000");
		upload.performClick();
		assertEquals("请填写完整的联系电话", ShadowToast.getTextOfLatestToast());
		phone.setText("66660000");
		address.setText("");
		upload.performClick();
		assertEquals("店铺地址不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals("清泉洗车店", backend.storeById("1").getString("storeName"));

		// the photo is neither on the phone nor on the server
		address.setText("郑州市金水区花园路2号");
		// The fields are now valid, but gone.jpg is neither on the phone nor in the album. The
		// upload stops with the SD-card-or-network toast and the screen stays open.
		upload.performClick();
		waitFor(() -> "请检查SD卡或您的网络".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(info.isFinishing());
		assertEquals("清泉洗车店", backend.storeById("1").getString("storeName"));

		// the photo is here, and the reply is no JSON: the progress dialog goes
		FileOutputStream photo = new FileOutputStream(new File(SaveBitmap.setFilePath("13800000001/storePhoto"), "gone.jpg"));
		picture(Color.GREEN).compress(Bitmap.CompressFormat.JPEG, 90, photo);
		photo.close();
		backend.broken.put("/st/updateStore.do", "not json");
		upload.performClick();
		waitFor(() -> "服务器异常".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(info.isFinishing());
	}

	@Test
	public void aStoreOfAccountTypeTwoNeitherEditsNorReplies() throws Exception {
		logInWithProfile("2");
		final Store_Management_Activity activity = Robolectric.setupActivity(Store_Management_Activity.class);
		// Store 2 shows no edit button in the title bar and no reply button on its reviews.
		assertEquals(View.GONE, activity.findViewById(R.id.titlebar_image_right).getVisibility());
		((SlidingDrawer) activity.findViewById(R.id.store_manage_slidingDrawer)).open();
		final ListView list = (ListView) activity.findViewById(R.id.store_manage_listView_sliding);
		waitFor(() -> row(list, R.id.item_store_m_username, "王先生") != null);
		View item = row(list, R.id.item_store_m_username, "王先生");
		assertEquals(View.GONE, item.findViewById(R.id.item_store_m_reply_btn).getVisibility());

		// Store 2 has no bad reviews, so the tab shows 暂无数据 and its label counts 0.
		activity.findViewById(R.id.tab3).performClick();
		waitFor(() -> "暂无数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("差评(0)", text(activity, R.id.type3));
	}

	/** Fills the coupon form, presses 添加 and types the pay password into the pay dialog. */
	private static PayDialog addCoupon(CashCouponAddActivity add, String target, String discount, String copies,
			String password) {
		((EditText) add.findViewById(R.id.cash_coupon_add_targetMoney)).setText(target);
		((EditText) add.findViewById(R.id.cash_coupon_add_discountMoney)).setText(discount);
		((EditText) add.findViewById(R.id.cash_coupon_add_copies)).setText(copies);
		// idle lets the press show the pay dialog. The password is only typed; no button is
		// pressed afterwards.
		add.findViewById(R.id.cash_coupon_add).performClick();
		idle();
		PayDialog pay = (PayDialog) ShadowDialog.getLatestDialog();
		pay.editText.setText(password);
		return pay;
	}

	private static List<String> coupons(ListView list) {
		List<String> coupons = new ArrayList<String>();
		// Only laid-out rows that hold a remain field are kept, which skips header and footer
		// children. Each row becomes discount/target plus its remain text, for example "10.0/100.0
		// 剩余3份".
		idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.findViewById(R.id.cash_coupon_remain) != null) {
				coupons.add(text(row, R.id.cash_coupon_discountMoney) + "/" + text(row, R.id.cash_coupon_targetMoney)
						+ " " + text(row, R.id.cash_coupon_remain));
			}
		}
		return coupons;
	}

	@Test
	public void couponIsPaidForAddedAndShownWithItsRemainingCopies() throws Exception {
		logIn("1");
		CashCouponActivity activity = Robolectric.setupActivity(CashCouponActivity.class);
		final ListView list = (ListView) activity.findViewById(R.id.cash_coupon_listView);
		waitFor(() -> "数据刷新成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(coupons(list).isEmpty());

		activity.findViewById(R.id.cash_coupon_add).performClick();
		Intent toAdd = shadowOf(activity).getNextStartedActivity();
		final CashCouponAddActivity add = Robolectric.buildActivity(CashCouponAddActivity.class, toAdd).setup().get();
		((EditText) add.findViewById(R.id.cash_coupon_add_context)).setText("到店洗车可用");
		// the same sum to pay whichever field is typed last, and the pay dialog's sum
		((EditText) add.findViewById(R.id.cash_coupon_add_copies)).setText("5");
		((EditText) add.findViewById(R.id.cash_coupon_add_discountMoney)).setText("10");
		assertEquals("5.00", text(add, R.id.cash_coupon_add_pay_money));
		((EditText) add.findViewById(R.id.cash_coupon_add_copies)).setText("3");
		assertEquals("3.00", text(add, R.id.cash_coupon_add_pay_money));
		// With 100, 10, 5 and the right password, the pay dialog shows ￥5.00. After the add, the
		// screen finishes with result 2 and the balance reads 495.0.
		PayDialog pay = addCoupon(add, "100", "10", "5", "654321");
		assertEquals("￥5.00", text(pay.getWindow().getDecorView(), R.id.pay_money));
		waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
		idleFor(Duration.ofSeconds(1));
		assertTrue(add.isFinishing());
		assertEquals(2, shadowOf(add).getResultCode());
		assertEquals(495.0, backend.storeById("1").getDouble("monery"), 0.001);

		// two copies taken by customers
		backend.find("favorables", "storeId", "1").put("remain", 3);
		shadowOf(activity).receiveResult(toAdd, 2, null);
		waitFor(() -> coupons(list).equals(Arrays.asList("10.0/100.0 剩余3份")));

		View row = list.getChildAt(list.getHeaderViewsCount());
		row.performClick();
		Intent toDetail = shadowOf(activity).getNextStartedActivity();
		CashCouponDetailActivity detail = Robolectric.buildActivity(CashCouponDetailActivity.class, toDetail).setup().get();
		// The detail shows the discount in whole yuan and the target as typed. The remain is shown
		// over the 5 copies issued.
		assertEquals("10元代金券", text(detail, R.id.cash_coupon_detail_discountMoney));
		assertEquals("100", text(detail, R.id.cash_coupon_detail_targetMoney));
		assertEquals("3/5份", text(detail, R.id.cash_coupon_detail_remain));
		assertEquals("到店洗车可用", text(detail, R.id.cash_coupon_detail_content));
		JSONObject coupon = backend.find("favorables", "storeId", "1");

		// an expired coupon is grey; a valid one shown on a row that was grey is red
		backend.list("favorables").put(new JSONObject(coupon.toString()).put("id", 9).put("favorableTimes", 1000L));
		activity.onRefresh();
		waitFor(() -> coupons(list).size() == 2);
		ListAdapter adapter = list.getAdapter();
		// The grey row from the first position is passed back as the recycled view for the next
		// position. It must come back red, so the colour is set for a valid coupon and not kept
		// from the reused row.
		int first = list.getHeaderViewsCount();
		View grey = adapter.getView(first, null, list);
		adapter.getView(first + 1, null, list);
		View red = adapter.getView(first + 1, grey, list);
		assertEquals(Color.parseColor("#FF606366"), background(grey));
		assertEquals(Color.parseColor("#FFFA6350"), background(red));
	}

	/** The colour of a coupon row's card. */
	private static int background(View row) {
		// The colour sits on the remain field's parent, which must be a ColorDrawable for the cast
		// to work.
		return ((ColorDrawable) ((View) row.findViewById(R.id.cash_coupon_remain).getParent()).getBackground()).getColor();
	}

	@Test
	public void couponIsCheckedAndRefusedForAWrongPasswordOrAShortBalance() throws Exception {
		logIn("1");
		CashCouponAddActivity add = Robolectric.setupActivity(CashCouponAddActivity.class);
		View button = add.findViewById(R.id.cash_coupon_add);
		// Each empty or zero field has its own toast, in order: target, discount, copies.
		button.performClick();
		assertEquals("目标金额不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.cash_coupon_add_targetMoney)).setText("100");
		button.performClick();
		assertEquals("优惠金额不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.cash_coupon_add_discountMoney)).setText("10");
		((EditText) add.findViewById(R.id.cash_coupon_add_copies)).setText("0");
		button.performClick();
		assertEquals("发放份数不能为0", ShadowToast.getTextOfLatestToast());

		// A wrong password gives a toast and leaves the pay dialog open.
		PayDialog pay = addCoupon(add, "100", "10", "5", "111111");
		assertEquals("支付密码错误", ShadowToast.getTextOfLatestToast());
		assertTrue(pay.isShowing());
		pay.dismiss();

		// A balance of 4.0 is below the 5.00 the coupon costs. The recharge prompt's positive
		// button opens GoRechargeActivity, and neither the balance nor the coupon list changes.
		backend.storeById("1").put("monery", 4.0);
		final CashCouponAddActivity short_ = Robolectric.setupActivity(CashCouponAddActivity.class);
		addCoupon(short_, "100", "10", "5", "654321");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "您的账户余额不足，马上充值？".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(GoRechargeActivity.class.getName(),
				shadowOf(short_).getNextStartedActivity().getComponent().getClassName());
		assertEquals(4.0, backend.storeById("1").getDouble("monery"), 0.001);
		assertEquals(0, backend.list("favorables").length());

		// a failed request, or a reply that is no JSON, ends the progress dialog
		for (String reply : new String[] { "", "not json" }) {
			backend.broken.put("/favorable/save.do", reply);
			ShadowToast.reset();
			addCoupon(Robolectric.setupActivity(CashCouponAddActivity.class), "100", "10", "5", "654321");
			waitFor(() -> "服务器异常".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}
}
