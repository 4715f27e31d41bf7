/*
 * Builds a white download or install prompt for a pushed app: a title, a badge with five rating
 * stars, a two-line message, a banner picture and one bottom button. createView builds the view
 * tree with fixed integer ids and keeps the root in mainLayout. setUpView must come after it,
 * because it looks the children up by those ids to fill in the text, the stars and the banner. The
 * button reads Install when ApkUtils.isApkNormal accepts an apk already in the download folder and
 * Download otherwise, and a tap passes the message to ActionLeader and dismisses the dialog. A
 * null message only clears enable, which isDialogOk reports, while isDialogPrepared always returns
 * true.
 */
package com.telveza.internal.action;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.telveza.internal.DexConstants;
import com.telveza.internal.push.WalkPushMessage;
import com.telveza.util.ApkUtils;
import com.telveza.util.StateListUtil;
import com.telveza.util.UiUtil;
import com.telveza.view.CustomDialog;
import com.android.volley.VolleyError;
import com.telveza.volley.image.VolleyImageLoader;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

public class VerDownloadDialogImpl implements IActionDialog{
	/**
	 * The ids are fixed offsets from one base so that RelativeLayout rules and findViewById can
	 * refer to sibling views without resources.
	 */
	private static final int R_ID_POSITIVE_BUTTON = 65537;
	private static final int  R_ID_MESSAGE= R_ID_POSITIVE_BUTTON+2;
	private static final int  R_ID_LAYOUT_BUTTON = R_ID_POSITIVE_BUTTON+4;
	private static final int R_ID_TITLE_TEXT = R_ID_POSITIVE_BUTTON+3;
	private static final int R_ID_TITLE_IMAGE = R_ID_POSITIVE_BUTTON+5;
	private static final int R_ID_LAYOUT_APPDETAIL = R_ID_POSITIVE_BUTTON +6;
	private static final int PADDING = 16;
	private Dialog mDialog;
	private TextView btnPositive;
	private String title;
	private DialogInterface.OnClickListener negativeButtonClickListener;
	private DialogInterface.OnClickListener positiveButtonClickListener;
	/**
	 * One view per star, filled in createView and given a star image in setUpView.
	 */
	private ImageView[] imageViewRatings = new ImageView[5];
	private boolean enable = true;
	private WalkPushMessage walkPushMessage;
	private ImageView mImageView;
	@Override
	public void setDialog(CustomDialog dialog) {
		mDialog = dialog;
	}
	/**
	 * Root built by createView; setUpView reads every child through it, so it must not be null by
	 * then.
	 */
	View mainLayout;
	@Override
	public View createView(Context context) {
		int padding;
		RelativeLayout mainLayout= new RelativeLayout(context);
		mainLayout.setBackgroundColor(Color.argb(0xff, 0xff, 0xff, 0xff));
		padding = UiUtil.dip2px(context,12);
		//标题
		TextView title = new TextView(context);
		// Rows stack as title 50 dp, rating 35 dp, message 60 dp, banner 135 dp and button bar 61
		// dp, which adds up to the 341 dp height set in getViewParams.
		LayoutParams titleparams = new LayoutParams(LayoutParams.MATCH_PARENT,UiUtil.dip2px(context,50));
		title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		title.setTextSize(20);
		title.setPadding(padding, 0, 0, 0);
		title.setId(R_ID_TITLE_TEXT);
		title.setTextColor(Color.argb(0xff, 0x33, 0x33, 0x33));
		mainLayout.addView(title, titleparams);
		//评分
		{
			LinearLayout layout = new LinearLayout(context);
			layout.setId(R_ID_LAYOUT_APPDETAIL);
			LayoutParams layoutparams = new LayoutParams(LayoutParams.MATCH_PARENT,UiUtil.dip2px(context,35));
			layoutparams.addRule(RelativeLayout.BELOW,R_ID_TITLE_TEXT);
			layoutparams.leftMargin = padding;
			layoutparams.rightMargin = padding;
			
			
			ImageView imageviewFree = new ImageView(context);
			String path;
			// The badge asset is chosen by screen density; if DialogMaterialGetter returns null,
			// the badge view stays empty.
			if (UiUtil.isXhdpi(context)) {
				path ="material/dialog/xhdpi/sdk_ic_free.png";
			}else {
				path = "material/dialog/hdpi/sdk_ic_free.png";
			}
			Bitmap free = DialogMaterialGetter.getBitmapFromFileName(context,path);
			if (free!=null) {
				imageviewFree.setImageBitmap(free);
			}
			LinearLayout.LayoutParams imageviewFreeparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			imageviewFreeparams.rightMargin = UiUtil.dip2px(context,10);
			layout.addView(imageviewFree, imageviewFreeparams);
			
			for (int i = 0, len = imageViewRatings.length; i < len; i++) {
				ImageView imageview = new ImageView(context); 
				imageViewRatings[i] = imageview;
				layout.addView(imageview);
			}
			mainLayout.addView(layout, layoutparams);
		}
		//信息
		TextView message = new TextView(context);
		message.setGravity(Gravity.LEFT | Gravity.TOP);
		message.setTextSize(18);
		message.setId(R_ID_MESSAGE);
		message.setTextColor(Color.argb(0xff, 0x33, 0x33, 0x33));
		// Long text is cut to two lines and ends with an ellipsis.
		message.setMaxLines(2);
		message.setEllipsize(TextUtils.TruncateAt.END);
		message.setPadding(padding, 0, padding, 0);
		LayoutParams messageparams = new LayoutParams(LayoutParams.MATCH_PARENT,UiUtil.dip2px(context,60));
		messageparams.addRule(RelativeLayout.BELOW,R_ID_LAYOUT_APPDETAIL);
		mainLayout.addView(message, messageparams);
		
		//图片
		{
			ImageView imageView = new ImageView(context);
			imageView.setId(R_ID_TITLE_IMAGE);
			LayoutParams imageparams = new LayoutParams(LayoutParams.MATCH_PARENT, UiUtil.dip2px(context,135));
			imageparams.addRule(RelativeLayout.BELOW,R_ID_MESSAGE);
			imageparams.leftMargin = padding;
			imageparams.rightMargin = padding;
			// FIT_CENTER keeps the banner's aspect ratio inside the fixed 135 dp box.
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mainLayout.addView(imageView, imageparams);
			mImageView = imageView;
		}
		
		//按钮
		{
			LinearLayout layout = new LinearLayout(context);
			layout.setId(R_ID_LAYOUT_BUTTON);
			int pd = UiUtil.dip2px(context,5);
			layout.setGravity(Gravity.CENTER);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setPadding(pd * 2, pd, pd * 2, pd);

			LayoutParams layoutparams = new LayoutParams(LayoutParams.MATCH_PARENT, UiUtil.dip2px(context,61));
			// The button bar is pinned to the bottom of the card instead of being placed below the
			// banner.
			layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

			LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(UiUtil.dip2px(context,264), UiUtil.dip2px(context,50));
			{
				TextView button = new TextView(context);
				button.setGravity(Gravity.CENTER);
				button.setTextSize(25);
				button.setId(R_ID_POSITIVE_BUTTON);
				// The background is a state list built from two colours, so the button changes
				// colour with its pressed state.
				button.setBackgroundDrawable(StateListUtil.createStateListDrawable(0xff5aa304, 0xff09a5d8));
				button.setTextColor(Color.argb(0xff, 0xff, 0xff, 0xff));
				layout.addView(button, buttonparams);
			}
			mainLayout.addView(layout, layoutparams);
		}
		this.mainLayout = mainLayout;
		return mainLayout;
	}
	@Override
	public ViewGroup.LayoutParams getViewParams(Context context) {
		int screenW = context.getResources().getDisplayMetrics().widthPixels;
		// The width leaves PADDING dp free on each side of the screen, while the height is a fixed
		// 341 dp.
		int width = screenW - UiUtil.dip2px(context, PADDING)*2;
		int height = UiUtil.dip2px(context,341);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
		return params;
	}
	
	private void registOnClickListener(final Context context){
		
		// Listeners are built only when a message is present, because the positive one passes
		// walkPushMessage to ActionLeader.
		if(walkPushMessage != null){
			enable = true;
			positiveButtonClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ActionLeader.getInstance().onPositiveClicked(context, walkPushMessage);
					if (mDialog != null) {
						mDialog.dismiss();
					}
				}
			};
			negativeButtonClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (mDialog != null) {
						mDialog.dismiss();
					}
				}
			};
		}
	}

	@Override
	public void setUpView(final Context context,WalkPushMessage message) {
		// A null message only disables the dialog, and the views keep their empty contents.
		if(message == null){
			enable = false;
		}else{
			walkPushMessage = message;
			btnPositive = mainLayout.findViewById(R_ID_POSITIVE_BUTTON);
			
			VolleyImageLoader imageLoader = new VolleyImageLoader(context);
			// Errors leave the banner blank; a response with a null bitmap is skipped, so a later
			// callback can still set the picture.
			imageLoader.get(walkPushMessage.picUrl, new ImageLoader.ImageListener() {
				
				@Override
				public void onErrorResponse(VolleyError error) {
				}
				
				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					Bitmap bm = response.getBitmap();
					if (bm!=null) {
						mImageView.setImageBitmap(bm);
					}
				}
			});
			
			title = message.title;
			((TextView) mainLayout.findViewById(R_ID_TITLE_TEXT)).setText(title);
			// The text must be chosen before the listener is registered, because it decides
			// whether the button is shown at all.
			String positiveButtonText = getButtonText(context);
			registOnClickListener(context);
				
				if(!TextUtils.isEmpty(positiveButtonText)){
					btnPositive.setText(positiveButtonText);
					if(positiveButtonClickListener != null){
						// Adapts the DialogInterface listener to a view click and passes mDialog
						// with BUTTON_POSITIVE.
						btnPositive.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								positiveButtonClickListener.onClick(mDialog, DialogInterface.BUTTON_POSITIVE);
							}
						});
					}
				}else{
					btnPositive.setVisibility(View.GONE);
				}
		TextView messageTextView = mainLayout.findViewById(R_ID_MESSAGE);
		if(message != null){
			
				// A newline is appended to the content before it is set on the two-line message
				// view.
				CharSequence messageText = message.content + "\n";
				messageTextView.setText(messageText);
		}
		
			float ratingValue = message.ratingValue;
			for (int i = 0; i < 5; i++) {
				String name;                      
				boolean isxhdpi = UiUtil.isXhdpi(context);
				if (isxhdpi) {
					name = "material/dialog/xhdpi/sdk_ic_star_01.png";
				}else {
					name = "material/dialog/hdpi/sdk_ic_star_01.png";
				}
				// Star i+1 uses the 01 image when i+1 is at most the rating, the half image when
				// it lies above the rating by no more than 0.5, and the 02 image otherwise; a
				// rating of 3.5 gives three 01 stars, a half star and one 02 star, while 3.2 gives
				// three 01 and two 02.
				if ((i+1) > ratingValue) {
					if ((i+1) > (ratingValue + 0.5)) {
						if (isxhdpi) {
							name = "material/dialog/xhdpi/sdk_ic_star_02.png";
						}else {
							name = "material/dialog/hdpi/sdk_ic_star_02.png";
						}
					}else {
						if (isxhdpi) {
							name = "material/dialog/xhdpi/sdk_ic_star_half.png";
						}else {
							name = "material/dialog/hdpi/sdk_ic_star_half.png";
						}
					}
				}
				Bitmap bitmapFromFileName = DialogMaterialGetter.getBitmapFromFileName(context, name);
				imageViewRatings[i].setImageBitmap(bitmapFromFileName);
			}
		}
	}
	
	private String getButtonText(Context context){
		String pathString = DexConstants.getDownloadPath(context, "dialog");
		// The expected apk is named after the message's file name inside the dialog download
		// directory.
		File file = new File(pathString, walkPushMessage.getFileName() + ".apk");
		String path = file.getAbsolutePath();
		boolean downloaded = ApkUtils.isApkNormal(context,path);
		if(downloaded){
			return "Install";
		}else{
			return "Download";
		}
	}

	@Override
	public boolean isDialogOk() {
		return enable;
	}

	@Override
	public boolean isDialogPrepared() {
		// No asynchronous step is awaited, so the dialog counts as prepared as soon as it exists.
		return true;
	}

}
