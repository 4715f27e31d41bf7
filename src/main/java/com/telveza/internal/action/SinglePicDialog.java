/*
 * Shows one remote picture as the whole content of a CustomDialog and treats a tap on it as the
 * positive action. createView must run before setUpView, and setDialog before the image arrives,
 * because the Volley callback writes into mImageView and mDialog. setUpView loads message.picUrl;
 * the first non-null bitmap records its size, marks the dialog prepared, scales that size to the
 * screen and installs the picture as content. A bitmap served at once from the cache is only
 * installed, while a later network bitmap is installed and then shown after 200 ms. isDialogOk
 * needs a non-empty picUrl with canShow still true.
 */
package com.telveza.internal.action;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;

import com.telveza.internal.push.WalkPushMessage;
import com.telveza.view.CustomDialog;
import com.android.volley.VolleyError;
import com.telveza.volley.image.VolleyImageLoader;
import com.android.volley.toolbox.ImageLoader;

public class SinglePicDialog implements IActionDialog, View.OnClickListener{
	private CustomDialog mDialog;
	private ImageView mImageView;//显示图片
	/**
	 * Both stay 0 until a bitmap arrives; after that they hold the bitmap size, then the
	 * screen-scaled size once the content is set.
	 */
	private int w,h;// 图片的宽和高
	/**
	 * prepared turns true on the first non-null bitmap so duplicate callbacks are ignored; canShow
	 * is cleared by a load error or by getViewParams finding no size.
	 */
	private boolean prepared = false,//图片加载完成
			canShow = true;//图片可以显示
	private Handler mHandler;
	WalkPushMessage walkPushMessage;
	@Override
	public View createView(Context context) {
		ImageView imageView = new ImageView(context);
		mImageView = imageView;
		imageView.setOnClickListener(this);
		return imageView;
	}

	@Override
	public LayoutParams getViewParams(Context context) {
		LayoutParams params ;
		// A zero width or height means no bitmap has been measured yet, so wrap_content is
		// returned and the dialog is marked as not showable.
		if (w!=0&&h!=0) {
			params= new LayoutParams(w,h);//图片宽高
		}else {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			canShow = false;//图片加载失败
		}
		return params;
	}
	public void setUpView(Context context,WalkPushMessage message){
		// Bound to the main looper so the delayed runnable touches the views on the UI thread.
		mHandler = new Handler(context.getMainLooper());
		walkPushMessage = message;
		//加载图片
		VolleyImageLoader imageLoader = new VolleyImageLoader(context);
		imageLoader.get(message.picUrl, new ImageLoader.ImageListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				canShow = false;				
			}
			
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				if (!prepared) {//没有加载完成
					Bitmap bitmap = response.getBitmap();
					// A response with a null bitmap is skipped without setting prepared, so a
					// later callback for the same request can still fill the view.
					if (bitmap!=null) {//图片不为空
						w = bitmap.getWidth();
						h = bitmap.getHeight();
						prepared = true;
						// On this path the content is only set and mDialog.canShow flagged; show()
						// is not called here.
						if (isImmediate) {//内存缓存直接设置
							if (w==0||h==0) {//未知的图片
								return ;
							}
							Context context = mImageView.getContext();
							DisplayMetrics dm = context.getResources().getDisplayMetrics();
							int screenWidth = dm.widthPixels;//屏幕宽
							int screenHeight = dm.heightPixels;//屏幕高
							// Sizes are scaled relative to a 720 px wide screen; on a 1440 px
							// screen a 900x400 bitmap becomes 1800x800, then the width clamp gives
							// scale 1.25 and a final 1440x640.
							float scale = screenWidth * 1f/720; //缩放比例
							w = (int)(w * scale);//缩放后大小
							h = (int)(h * scale);
							// Only one clamp runs, so after clamping the width the height is not
							// checked again.
							if (w>screenWidth) {//缩放后宽度超过屏幕，再缩放到屏幕宽度
								scale = w *1f/screenWidth;
								h = (int)(h / scale);
								w = screenWidth;
							}else if(h>screenHeight){//高度超过屏幕，再缩放到屏幕高度
								scale = h * 1f/screenHeight;
								w = (int)(w / scale);
								h = screenHeight;
							}
							LayoutParams params = new LayoutParams(w, h);
							mImageView.setImageBitmap(bitmap);
							mDialog.setContentView(mImageView, params);
							mDialog.canShow = true;
							WindowManager.LayoutParams wl = mDialog.getWindow().getAttributes();
							// dimAmount 0 together with FLAG_DIM_BEHIND leaves the area behind the
							// dialog undimmed.
							wl.dimAmount = 0.0f;//背景不变暗
							mDialog.getWindow().setAttributes(wl);
							mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
						}else {//延迟设置并显示
							if (w==0||h==0) {
								return;
							}
							// Same scaling and content steps as the cached path, run 200 ms later
							// on the main thread and followed by show().
							mHandler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									Context context = mImageView.getContext();
									DisplayMetrics dm = context.getResources().getDisplayMetrics();
									int screenWidth = dm.widthPixels;//屏幕宽
									int screenHeight = dm.heightPixels;//屏幕高
									float scale = screenWidth * 1f/720; //缩放比例
									w = (int)(w * scale);//缩放后大小
									h = (int)(h * scale);
									if (w>screenWidth) {//缩放后宽度超过屏幕，再缩放到屏幕宽度
										scale = w *1f/screenWidth;
										h = (int)(h / scale);
										w = screenWidth;
									}else if(h>screenHeight){//高度超过屏幕，再缩放到屏幕高度
										scale = h * 1f/screenHeight;
										w = (int)(w / scale);
										h = screenHeight;
									}
									LayoutParams params = new LayoutParams(w, h);
									mImageView.setImageBitmap(bitmap);
									mDialog.setContentView(mImageView, params);
									mDialog.canShow = true;
									WindowManager.LayoutParams wl = mDialog.getWindow().getAttributes();
									wl.dimAmount = 0.0f;//背景不变暗
									mDialog.getWindow().setAttributes(wl);
									mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
									mDialog.show();
								}
							}, 200);	
						}
					}
				}
			}
		});
	}
	@Override
	public void setDialog(CustomDialog dialog) {
		mDialog = dialog;
	}

	@Override
	public boolean isDialogOk() {
		// False when there is no message, when picUrl is null or empty, or once canShow has been
		// cleared.
		return !(walkPushMessage==null || TextUtils.isEmpty(walkPushMessage.picUrl)) && canShow;
	}

	@Override
	public boolean isDialogPrepared() {
		return prepared;
	}
	@Override
	public void onClick(View v) {
		Context context = v.getContext();
		// Hands the stored push message to ActionLeader as the positive action before closing the
		// dialog.
		ActionLeader.getInstance().onPositiveClicked(context,walkPushMessage);
		if (mDialog!=null) {
			mDialog.dismiss();
		}
	}

}
