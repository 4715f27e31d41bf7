/*
 * Builds and posts status-bar notifications for push messages. showNotification gets a click
 * Intent from WalkPushActionCreator, then setNotification drops messages that are already used or
 * already recorded. It then either loads an icon and a large picture through NotifyPictureLoader
 * and posts once both finish, or posts a text-only notification at once. After posting, it sends a
 * show-up statistic, stores a timestamp, broadcasts the message description and hands the
 * notification to WalkPushScreenWatcher. Other entry points post the app-switch, mobile-network
 * warning and download-progress notifications, all sharing mContext and the cached
 * NotificationManager.
 */
package com.telveza.internal.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.telveza.internal.DexConstants;
import com.telveza.internal.DownloadPacksController;
import com.telveza.internal.PushReceiverProxy;
import com.telveza.internal.SharedDataHelper;
import com.telveza.internal.WalkApp;
import com.telveza.internal.request.StatManager;
import com.telveza.util.LogUtil;
import com.telveza.util.ManifestUtil;
import com.telveza.util.WalkFileUtils;
import com.android.volley.VolleyError;
import com.telveza.volley.image.VolleyImageLoader;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

/**
 * <p>NotifyHelper，用于展示通知，Notification相关的封装
 */
@SuppressWarnings("deprecation")
public class WalkPushNotifyHelper {
    /**
     * Application context taken in the constructor and cleared by release(). setNotification
     * returns early when it is null, but most other methods dereference it and will throw after
     * release().
     */
    public Context mContext;

    //通知中心
    private NotificationManager notificationManager;
    /**
     * Fetched lazily and cached. After release() both fields are null, so this call throws
     * NullPointerException until a new helper is made.
     */
    public NotificationManager getNotificationManager(){
        if(notificationManager == null){
            notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }
    /**
     * cancel Notification by id.
     * cancel和下载没有关系，本来就是Notification控制
     */
    public void cancelNotification(int notifyId){
        getNotificationManager().cancel(notifyId);
    }

    /**
     * Fixed ids passed to NotificationManager.notify; posting again with the same id replaces the
     * earlier notification in place. getNotifyId hands out a positive downloadway as the id, so a
     * downloadway equal to one of these values shares that slot.
     */
    public static final int NOTIFY_ID_UPDATE = 12001;
    public static final int NOTIFY_ID_NORMAL = 12002;
    public static final int NOTIFY_ID_PROGRESS = 12003;
    public static final int NOTIFY_ID_3G_WARNING = 12004;
    /**
     * 在点击时处理业务并显示
     */
    public void showNotification(WalkPushMessage message){
        // When the Intent comes back null, for example for a null message, setNotification logs
        // and posts nothing.
        Intent targetIntent = obtainNotificationClick(message);
        setNotification(message, targetIntent);
    }
    /**
     * 释放Notify Helper占有的资源
     */
    public void release(){
        mContext = null;
        notificationManager = null;
    }
    /**
     * 根据消息按照业务逻辑生成目标Intent
     */
    public Intent obtainNotificationClick(WalkPushMessage message) {
        // Stays null for a null message; otherwise a new WalkPushActionCreator is made on every
        // call and its result is returned as is.
        Intent targetIntent = null;
        if(message != null){
        	WalkPushActionCreator actionCreator = new WalkPushActionCreator();
        	targetIntent = actionCreator.getTargetIntent(mContext, message);
        }
        return targetIntent;
    }
    /**
     * NotifyHelper与Context进行关联，注意：是Application Context.
     */
    public WalkPushNotifyHelper(Context context){
        // Keeping only the application context means no Activity is held by this helper; a null
        // context throws here.
        this.mContext = context.getApplicationContext();
    }
    
    /**
     * The stored value is milliseconds since the epoch, under the key "time_show_notification" in
     * SharedDataHelper.
     */
    public void sendLogForShowup(Context context,WalkPushMessage message) {
		StatManager.getInstance(context).sendShowUpNotify(context, message);
		SharedDataHelper.getInstance().setLong("time_show_notification", System.currentTimeMillis());
	}
    /*
     * 获得pendingIntent
     */
    private PendingIntent getPendingIntent(WalkPushMessage pushMessage,Intent targetIntent){
        // downloadway picks both the component kind and the request code: 2 or 3 give an Activity
        // PendingIntent, anything else a Service one. With FLAG_UPDATE_CURRENT, a later message
        // with the same downloadway and matching Intent overwrites the extras of the earlier
        // PendingIntent. For example, downloadway 1 gives getService with request code 1.
        PendingIntent pendingIntent = null;
        if(pushMessage == null){
            pendingIntent = null;
        }else{
            if(pushMessage.downloadway == 2 || 
               pushMessage.downloadway == 3){
                pendingIntent = PendingIntent.getActivity(mContext, pushMessage.downloadway, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }else{
                pendingIntent = PendingIntent.getService(mContext, pushMessage.downloadway, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }
        return pendingIntent;
    }
    /*
     * 获得通知栏icon的id
     */
    private int getNotifyIconId(){
        // The text path treats -1 from here as "no icon" and leaves notification.icon unset.
        return ManifestUtil.getPackageIcon(mContext);
    }
    /*
     * 获得通知ID
     */
    private int getNotifyId(int downloadWay){
        // Zero or negative ways share one slot: downloadway 0 or -1 gives 12002. A positive way is
        // its own id, so downloadway 5 posts under id 5 and replaces only the earlier way-5
        // notification.
        return downloadWay <= 0 ? NOTIFY_ID_NORMAL : downloadWay;
    }
    /*
     * 得到自定义通知布局
     */
    private int getExternalLayoutId(){
        // Reads the int constant layout_walk_notify_view from the host package's generated
        // R$layout class by reflection. Any failure, such as a missing class or field, is
        // swallowed and returns -1, which callers read as "no custom layout".
        int ids = -1;
        try{
            String packageName =  ManifestUtil.getPackageName(mContext);
            String className = packageName + ".R$layout";
            Class<?> layout = Class.forName(className);
            Field layout_walk_notify_view = layout.getField("layout_walk_notify_view");
            layout_walk_notify_view.setAccessible(true);
            ids = layout_walk_notify_view.getInt(null);
        }catch(Exception e){
        }
        return ids;
        
    }
    /*
     * 根据获得的bitmap，创建自定义通知视图
     */
    private RemoteViews createContentView(final BitmapDrawable big,final WalkPushMessage pushMessage){
        // A null picture returns null, and the caller then keeps the builder's default expanded
        // view.
        if(big == null) return null;
        RemoteViews contentView = null;
        try {
            //得到layout  --->得到ids---->得到对应的布局文件  
            int ids = getExternalLayoutId();
            // The three view ids notify_title_tv, notify_content_tv and push_iv are read from R$id
            // the same way. If any one is missing, the exception is caught below and no custom
            // view is built.
            if(ids !=-1){
                String packageName =  ManifestUtil.getPackageName(mContext);
                String idClass = packageName + ".R$id";
                Class<?> id = Class.forName(idClass);
                Field notify_title_tv = id.getField("notify_title_tv");
                notify_title_tv.setAccessible(true);
                int title_id = notify_title_tv.getInt(null);
                Field notify_content_tv = id.getField("notify_content_tv");
                notify_content_tv.setAccessible(true);
                int content_id = notify_content_tv.getInt(null);
                Field push_iv = id.getField("push_iv");
                push_iv.setAccessible(true);
                int image_id = push_iv.getInt(null);
                LogUtil.d("selfdefinenotification", String.format("ids is %s,%s,%s", title_id, content_id, image_id));
                // The RemoteViews uses mContext.getPackageName(), while the R classes were found
                // through ManifestUtil's package name. The layout only resolves when both name the
                // same package.
                contentView = new RemoteViews(mContext.getPackageName(),ids);
                contentView.setTextViewText(title_id, pushMessage.title);
                contentView.setTextViewText(content_id, pushMessage.content);
                // A missing or recycled bitmap cannot be drawn through RemoteViews, so the whole
                // custom view is dropped rather than shown without its image.
                if(big != null && big.getBitmap() != null && !big.getBitmap().isRecycled()){
                    contentView.setImageViewBitmap(image_id, big.getBitmap());
                }else{
                    contentView = null;
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
            contentView = null;
        }
        return contentView;
    }
    
    /**
     * 生成通知
     */
    public void setNotification(final WalkPushMessage pushMessage,final Intent targetIntent){
    	if(mContext==null ||targetIntent == null ){
    		LogUtil.d("walkfree","准备弹，但是intent为空");
    		return;
    	}
    	// The order matters: isMessageShownToday is reached only when isMessageUsed is false.
    	// Evaluating it also records the message, so a used message is never recorded.
    	if(isMessageUsed(pushMessage)){
			LogUtil.d("walkfree", " isMessageUsed true");
			return;
		}else if(isMessageShownToday(pushMessage)){
			LogUtil.d("walkfree", " isMessageShownToday true");
			return;
		}
    	
		if(pushMessage != null){
			// The picture path needs a non-empty iconUrl and API 16 or later, because
			// bigContentView exists only from 16. Otherwise the text path runs, even when picUrl
			// is set.
			if(!TextUtils.isEmpty(pushMessage.iconUrl) && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){//小于16没有bigContentView
				LogUtil.d("selfdefinenotification", " NotifyPictureLoader prepare");
				// Posting happens later in this callback, after both image loads report, so
				// setNotification returns before anything is shown.
				NotifyPictureLoader notifyPicLoader = new NotifyPictureLoader(pushMessage,new IPictrueLoadListener() {
					@Override
					public void onPicLoaded(BitmapDrawable big, BitmapDrawable small) {
						LogUtil.d("walkfree","消息展示出来了");
						int iconId = getNotifyIconId();
						
						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
						        .setContentTitle(pushMessage.title)
						        .setContentText(pushMessage.content);
						
						mBuilder.setSmallIcon(iconId);
						
						PendingIntent pendingIntent = getPendingIntent(pushMessage, targetIntent);
						mBuilder.setContentIntent(pendingIntent);
						RemoteViews rpv = createContentView(big, pushMessage);
						// The builder supplies the base notification; the fields set after this
						// are written straight onto the built Notification.
						Notification notifyUnit = mBuilder.build();
						if(rpv!=null){
							notifyUnit.bigContentView = rpv;
						}
						notifyUnit.icon = iconId;
						notifyUnit.when = System.currentTimeMillis();
				        // Sound is added to any defaults the builder set. FLAG_AUTO_CANCEL removes
				        // the notification when it is tapped.
				        notifyUnit.defaults |= Notification.DEFAULT_SOUND;    	
				        notifyUnit.flags |= Notification.FLAG_AUTO_CANCEL;
				        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
				        	notifyUnit.flags |= Notification.FLAG_HIGH_PRIORITY;
				        }
				        notifyUnit.tickerText = pushMessage.title;
				        notifyUnit.priority = Integer.MAX_VALUE;
				        // This is a fallback for when the built notification carries no content
				        // intent. It assigns the same PendingIntent that was passed to the
				        // builder.
				        if(notifyUnit.contentIntent == null){// 系统没有帮我们设置
				        	notifyUnit.contentIntent = pendingIntent;
				        }
						int notifyId = getNotifyId(pushMessage.downloadway);
						// The downloaded icon replaces the icon image inside the collapsed
						// contentView through changeIconById. It is skipped when no icon bitmap
						// arrived.
						if (small != null && small.getBitmap() != null) {
							changeIconById(mContext, notifyUnit, small.getBitmap());
						}
				        // Showing, the statistic, the broadcast and the watcher registration run
				        // in the same order as in the text path below.
				        getNotificationManager().notify(notifyId, notifyUnit);
				        sendLogForShowup(mContext,pushMessage);
				        tellOtherAppMessageArrive(pushMessage);
				        mountOnScreenWatcher(notifyUnit, notifyId, pushMessage);
					}
				});
				notifyPicLoader.startLoad();
			}else{// 单纯的使用文字版展示
				// This path uses the deprecated Notification constructor and setLatestEventInfo,
				// which the class-level @SuppressWarnings("deprecation") covers.
				Notification notification = new Notification();
		        int iconId = getNotifyIconId();
		        if(iconId != -1){
		            notification.icon = iconId; // only the status bar icon
		        }
		        notification.when = System.currentTimeMillis();
		        notification.tickerText = pushMessage.title;
		        notification.defaults |= Notification.DEFAULT_SOUND;    	
		        notification.flags |= Notification.FLAG_AUTO_CANCEL;
		        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
			        // Priority is set only on API 16 or later here. The picture path sets it
			        // without a check because it only runs on 16 or later.
			        notification.priority = Integer.MAX_VALUE;
		        	notification.flags |= Notification.FLAG_HIGH_PRIORITY;
		        }
		        PendingIntent pendingIntent = getPendingIntent(pushMessage, targetIntent);
		        notification.setLatestEventInfo(mContext, pushMessage.title, pushMessage.content, pendingIntent);
		        int notifyId = getNotifyId(pushMessage.downloadway);
		        getNotificationManager().notify(notifyId, notification);
		        sendLogForShowup(mContext,pushMessage);
		        tellOtherAppMessageArrive(pushMessage);
		        mountOnScreenWatcher(notification,notifyId,pushMessage);
			}
		}
    }
    
    /**
     * 通过反射把通知内容视图中的系统图标替换为指定的图片
     * @param context
     * @param notification
     * @param bitmap
     */
    public static void changeIconById(Context context,Notification notification,Bitmap bitmap){
    	try {
    		if(bitmap != null){
    			// Resolves the platform's internal R$id "icon" by reflection. Any failure is
    			// silently ignored and the notification stays unchanged, as it also does when
    			// contentView is null.
    			Class<?> r_id_class = Class.forName("com.android.internal.R$id");
    			Field c_id_icon = r_id_class.getField("icon");
    			c_id_icon.setAccessible(true);
    			int id_icon = c_id_icon.getInt(null);
    			if(notification.contentView != null && bitmap != null){
    				notification.contentView.setImageViewBitmap(id_icon, bitmap);
    			}
    		}
		} catch (Exception e) {
		}
    }
    
    /**
     * 监听手机屏幕的变化
     * @param notification
     * @param notifyId
     * @param walkPushMessage
     */
    public void mountOnScreenWatcher(Notification notification,int notifyId,WalkPushMessage walkPushMessage){
    	// Each call hands WalkPushScreenWatcher's single instance a new record: the posted
    	// notification, its id, its message and the current time as lastShowTime.
    	WalkPushScreenWatcher.WalkNotification walkNotification = new WalkPushScreenWatcher.WalkNotification();
    	walkNotification.notification = notification;
    	walkNotification.notifyId = notifyId;
    	walkNotification.walkPushMessage = walkPushMessage;
    	walkNotification.lastShowTime = System.currentTimeMillis();
    	WalkPushScreenWatcher.getInstance().setWalkNotification(walkNotification);
    }

	/**
	 * Unlike setNotification, this skips the used and recorded checks, builds its own title and
	 * content, and is not registered with the screen watcher. A tap always starts the service from
	 * WalkApp.getServiceClass() with start_service_type 11; when that class is null, nothing is
	 * posted.
	 */
	public void showAppSwitchNotify(WalkPushMessage message) {
    	if(message == null) return;
    	//弹出来的通知，不要点击通知直接弹Activity，先走PusherService一遍
    	final String title = message.appName + "The new version is coming.";
    	final String content = "Updated design and user experience.Optimized performance and stability.";
        Intent serviceIntent = new Intent();
        Class cls = WalkApp.getServiceClass();
		if (cls == null){
			return ;
		}
        serviceIntent.setClass(mContext, cls);
        Bundle data = new Bundle();
        data.putSerializable(WalkPushMessage.TAG, message);
        data.putInt("start_service_type", 11);
        serviceIntent.putExtras(data);
        // The request code is the message's downloadway, matching getPendingIntent's numbering, so
        // the same FLAG_UPDATE_CURRENT sharing applies.
        final PendingIntent pendingIntent = PendingIntent.getService(mContext, message.downloadway, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        if(!TextUtils.isEmpty(message.iconUrl) && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){//文字+图片版本
			NotifyPictureLoader notifyPicLoader = new NotifyPictureLoader(message,new IPictrueLoadListener() {
				@Override
				public void onPicLoaded(BitmapDrawable big, BitmapDrawable small) {
					// The status-bar icon is android.R.color.transparent rather than the package
					// icon. The downloaded icon is set as the large icon instead of going through
					// changeIconById.
					int icon = android.R.color.transparent;  
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
					        .setContentTitle(title)
					        .setContentText(content);
					if(small != null && small.getBitmap() != null && !small.getBitmap().isRecycled()){
						mBuilder.setLargeIcon(small.getBitmap());
					}
					mBuilder.setContentIntent(pendingIntent);
					RemoteViews rpv = createContentView(big, message);
					
					Notification notifyUnit = mBuilder.build();
					if(rpv!=null){
						notifyUnit.bigContentView = rpv;
					}
					notifyUnit.icon = icon;
					notifyUnit.defaults |= Notification.DEFAULT_SOUND;    	
			        notifyUnit.flags |= Notification.FLAG_AUTO_CANCEL;
			        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
							notifyUnit.priority = Integer.MAX_VALUE;
				        	notifyUnit.flags |= Notification.FLAG_HIGH_PRIORITY;
			        }
			        if(notifyUnit.contentIntent == null){
			        	notifyUnit.contentIntent = pendingIntent;
			        }
			        notifyUnit.tickerText = title;
			        // The id is always NOTIFY_ID_NORMAL, so this notification and one from
			        // setNotification with downloadway 0 or below replace each other.
			        int notifyId = NOTIFY_ID_NORMAL;
			        getNotificationManager().notify(notifyId, notifyUnit);
			        sendLogForShowup(mContext,message);
			        tellOtherAppMessageArrive(message);
				}
			});
			notifyPicLoader.startLoad();
		}else{// 单纯的使用文字版展示
			Notification notification = new Notification();
	        int iconId = android.R.color.transparent;  
	        if(iconId != -1){
	            notification.icon = iconId; // only the status bar icon
	        }
	        notification.when = System.currentTimeMillis();
	        notification.tickerText = title;
	        notification.defaults |= Notification.DEFAULT_SOUND;    	
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
					notification.priority = Integer.MAX_VALUE;
		        	notification.flags |= Notification.FLAG_HIGH_PRIORITY;
	        }
	        notification.setLatestEventInfo(mContext, title, content, pendingIntent);
		    int notifyId = NOTIFY_ID_NORMAL;
	        getNotificationManager().notify(notifyId, notification);
	        sendLogForShowup(mContext,message);
	        tellOtherAppMessageArrive(message);
		}
    }

    /**
     * 3G网络警告通知
     */
	public void showMoblieWarning(WalkPushMessage message) {
    	// Posted under the fixed id 12004, so repeated warnings update one notification. A tap
    	// starts the service with start_service_type 10; there is no sound default and no
    	// statistic.
    	if(message == null) return;
        //为通知栏设置icon
    	int iconId = ManifestUtil.getPackageIcon(mContext);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
        .setContentTitle(message.title)
        .setContentText(message.content);
        
        Intent serviceIntent = new Intent();
        Class cls = WalkApp.getServiceClass();
		if (cls == null) {
			return;
		}

		serviceIntent.setClass(mContext, cls);
        Bundle data = new Bundle();
        data.putSerializable(WalkPushMessage.TAG, message);
        data.putInt("start_service_type", 10);
        serviceIntent.putExtras(data);
        // A null service class above returns before any notification is posted, even though the
        // builder was already made.
        PendingIntent pendingIntent = PendingIntent.getService(mContext, message.downloadway, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        
        Notification notifyUnit = mBuilder.build();
        notifyUnit.icon = iconId;
        notifyUnit.flags |= Notification.FLAG_AUTO_CANCEL;
        notifyUnit.priority = Integer.MAX_VALUE;
        notifyUnit.flags |= Notification.FLAG_HIGH_PRIORITY;
        int notifyId = NOTIFY_ID_3G_WARNING;
        getNotificationManager().notify(notifyId, notifyUnit);
    }
    
    /**
     * 下载进度通知，下载完成后设置点击动作
     */
    public void notifyProgress(WalkPushMessage message,final int total,int progress) {
    	// Every call reuses id 12003, so progress updates redraw one notification in place.
    	if(message == null) return;
        //为通知栏设置icon
    	int iconId = ManifestUtil.getPackageIcon(mContext);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
        .setContentTitle(message.title)
        .setContentText(message.content);
        // Progress is clamped to total, for example total 100 and progress 130 shows 100 of 100.
        if(progress>=total){
            progress = total;
        }
        // While downloadOver is false, a determinate bar shows. Once it is true, the bar is left
        // out and the action-creator Intent becomes the tap action.
        if(!message.downloadOver){
            mBuilder.setProgress(total, progress, false);
        }else{//弹出通知，使用这个PendingIntent，
        	Intent intent = obtainNotificationClick(message);
        	PendingIntent pendingIntent = getPendingIntent(message, intent);
        	mBuilder.setContentIntent(pendingIntent);
        }
        
        
        Notification notifyUnit = mBuilder.build();
        notifyUnit.icon = iconId;
        notifyUnit.flags |= Notification.FLAG_AUTO_CANCEL;
        notifyUnit.priority = Integer.MAX_VALUE;
        notifyUnit.flags |= Notification.FLAG_HIGH_PRIORITY;
        int notifyId = NOTIFY_ID_PROGRESS;        
        getNotificationManager().notify(notifyId, notifyUnit);
    }
    
    //发送广播告诉宿主app
  	private void tellOtherAppMessageArrive(WalkPushMessage message) {
  		// The message must be non-null because its fields are read here. The broadcast is skipped
  		// when the title or content is empty, and otherwise carries getMessageDesc() under the
  		// fixed action and extra key.
  		if (mContext == null || TextUtils.isEmpty(message.title) || TextUtils.isEmpty(message.content))
  			return;
		String messageContent = message.getMessageDesc();
		Intent talkingIntent = PushReceiverProxy.getTalkingIntentDemo(mContext,"com.walkfree.downloadpush.sdk.receiveonemessage","extra_message_content",messageContent);
		mContext.sendBroadcast(talkingIntent);
	}
    
  // 判断这条消息是否已经弹过
  		private boolean isMessageUsed(WalkPushMessage message) {
  			// Self-upgrade messages are never treated as used. Any other message is used when its
  			// getMessageDesc() exactly equals a non-empty entry in DownloadPacksController's
  			// other-message list.
  			if(message == null || mContext == null || message.isSelfUpgrade(mContext))
  				return false;
  			
			List<String> list = DownloadPacksController.getInstance(mContext).getOtherMessageList();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					String str = list.get(i);
					if (!TextUtils.isEmpty(str)) {
						if (str.equals(message.getMessageDesc())) {
							LogUtil.d("walkfree", "这条消息已经弹过啦");
							return true;
						}
					}
				}
			}
			return false;
		}
  		
  		private boolean isMessageShownToday(WalkPushMessage message){
	    	// Returns true when WalkFileUtils already holds this description. Otherwise it starts
	    	// a write of the description and returns false, so the first call shows the message
	    	// and later calls find the record once the write has finished.
	    	if(WalkFileUtils.isMessageShown(mContext, message.getMessageDesc())){
	    		return true;
	    	}
	    	final String messageContent = message.getMessageDesc();
	    	if(TextUtils.isEmpty(messageContent)){
	    		return false;
	    	}
	    	new Thread(new Runnable() {
				@Override
				public void run() {
					// If the record file under DexConstants.ROOT changed less than 1000 ms ago, in
					// either direction, the thread waits one second before writing. For example, a
					// file modified 300 ms ago delays the write by 1000 ms.
					File f = new File(DexConstants.ROOT,WalkFileUtils.sFileName);
					if(f.exists()){
						long editTime = f.lastModified();
						long curTime = System.currentTimeMillis();
						long distance = Math.abs(curTime-editTime);
						if(distance < 1000){
							try {
								Thread.sleep(1000);//最多延迟一秒
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					WalkFileUtils.writeMsgToFile(mContext, messageContent);
				}
			}).start();
	    	return false;
	    }
  		
    /**
     * 图片加载自回调
     */
    public interface IPictrueLoadListener{
        public void onPicLoaded(BitmapDrawable big,BitmapDrawable small);
    }
    /**
     * An inner class, so it can use mContext and getExternalLayoutId. It waits for two outcomes,
     * the icon and the picture, counted in returnCount, and callbacked keeps the listener from
     * firing more than once.
     */
    public class NotifyPictureLoader{
    	public int returnCount = 0;
    	public boolean callbacked = false;
    	int iconLoadTime = 0;
    	int bgPicLoadTime = 0;
        public BitmapDrawable big,small;//大图和图标
        public WalkPushMessage pushMessage;
        public IPictrueLoadListener pictrueLoadListener;
        public NotifyPictureLoader(WalkPushMessage pushMessage,IPictrueLoadListener pictrueLoadListener){
            this.pushMessage = pushMessage;
            this.pictrueLoadListener = pictrueLoadListener;
        }
        /**
         * Each branch calls this once when it is finished, and the second call fires the listener.
         * For example, with no iconUrl the count is 1, and a picture error then makes it 2 and
         * delivers a null big and a null small.
         */
        public void returnCountPlusPlus(){
        	returnCount++;
            if(returnCount >= 2){// 两张图片都计算好，放到一个回调方法里面去
            	if(pictrueLoadListener != null && !callbacked){
                	pictrueLoadListener.onPicLoaded(big,small);
                	callbacked = true;
				}
            }
        }
        
        public void startLoad(){
        	VolleyImageLoader loader = new VolleyImageLoader(mContext);
        	// With a null message the listener is never called and nothing is posted.
        	if(pushMessage == null){
        		return ;//空指针
        	}
        	if(TextUtils.isEmpty(pushMessage.iconUrl)){//无图标下载
        		 returnCountPlusPlus();
        	}else{
        		// Volley's ImageLoader answers an uncached request first with an immediate
        		// response that has no bitmap, then again with the result. iconLoadTime counts
        		// responses, so the branch counts as done only when a bitmap is present or on the
        		// second response. The icon is requested at most 96 by 96.
        		loader.get(pushMessage.iconUrl, new ImageLoader.ImageListener() {
        			@Override
        			public void onErrorResponse(VolleyError error) {
        				iconLoadTime ++;
        				returnCountPlusPlus();
        			}
        			@Override
        			public void onResponse(ImageLoader.ImageContainer response,boolean isImmediate) {
        				iconLoadTime ++;
        				if (response != null && response.getBitmap() != null) {
							small = new BitmapDrawable(response.getBitmap());
						}
        				if(small != null || iconLoadTime >= 2){
        					returnCountPlusPlus();
        				}
        			}
        		}, 96, 96);
        	}
        	
        	// The picture is skipped, and counted as done at once, when there is no picUrl or the
        	// host has no custom layout, since createContentView could not use it. Unlike the
        	// icon, it is requested with no size limit.
        	if(TextUtils.isEmpty(pushMessage.picUrl) || getExternalLayoutId() == -1){//图片下载
       		 returnCountPlusPlus();
        	}else{
        		loader.get(pushMessage.picUrl, new ImageLoader.ImageListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						bgPicLoadTime ++;
       				    returnCountPlusPlus();
					}
					@Override
					public void onResponse(ImageLoader.ImageContainer response,boolean isImmediate) {
						// The same two-response rule as the icon applies here, tracked in
						// bgPicLoadTime.
						bgPicLoadTime ++;
						if(response != null && response.getBitmap() != null){
							big = new BitmapDrawable(response.getBitmap());
						}
						if(big != null || bgPicLoadTime >= 2){
							returnCountPlusPlus();
    					}
					}
				});
        	}
        }
        
        
    }
    
}
