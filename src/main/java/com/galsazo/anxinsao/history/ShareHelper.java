package com.galsazo.anxinsao.history;

import android.app.Activity;
import android.app.Application;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

/**
 * Shares through the umeng share SDK to the platforms set up in initPlatforms.
 */
public class ShareHelper {
	private static SHARE_MEDIA[] platforms = new SHARE_MEDIA[0];
	private Activity activity;

	// sets up the platforms offered on the share board
	public static void initPlatforms(Application application) {
		platforms = new SHARE_MEDIA[]{SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.SINA};
	}

	public ShareHelper(Activity activity) {
		this.activity = activity;
	}

	public void share(String title, String text, String url, UMImage image, UMShareListener listener) {
		new ShareAction(activity)
				.setDisplayList(platforms)
				.withTitle(title)
				.withText(text)
				.withTargetUrl(url)
				.withMedia(image)
				.setCallback(listener)
				.open();
	}
}
