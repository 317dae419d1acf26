/*
 * Observes download task results and shows each task's state as a system notification keyed by
 * "wadl_" plus the app id. update() takes a WadlResult, fills the shared NoticeParam, builds the
 * Notification on the first call and later gives it a fresh content view. It then switches on the
 * task status to set texts, visibility, icon, click intent and flags, and posts the result through
 * NotificationHelper. On OPPO-branded devices, statuses 5, 6 and 7 post a plain NotificationCompat
 * notification instead and return early. The static cancel methods remove notifications by the
 * same key, so the key format must stay in step with update().
 */
package com.tencent.gamecenter.wadl.dlmgr;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.tencent.gamecenter.wadl.ipc.WadlRemoteService;
import com.tencent.mobileqq.utils.DeviceInfoUtil;
import com.tencent.open.adapter.CommonDataAdapter;
import com.tencent.open.base.ImageUtil;
import com.tencent.open.downloadnew.common.NoticeParam;
import com.tencent.open.wadl.WLog;
import com.tencent.qphone.base.util.QLog;

import cooperation.wadl.ipc.WadlParams;
import cooperation.wadl.ipc.WadlResult;
import unnamed.NotificationHelper;
import unnamed.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * One instance holds a single notification and parameter object for every task it observes. update
 * is therefore synchronized, and each call overwrites whatever the previous task left in these
 * fields.
 */
public class WadlNotificationMgr  implements Observer
{
    private static String TAG = "WadlNotificationMgr"; 
    
    /** 通知*/
    protected Notification notification;
    
    /**
     * Reused for every update; each call rewrites its fields, and notifyType is reset to 1 even
     * after status 6 has switched it to 3.
     */
    protected NoticeParam noticeParam = new NoticeParam();
    
    private Context context ;
  

    
    /**
     * This context is used for PendingIntents and the OPPO builder, while strings and the package
     * name come from CommonDataAdapter's context.
     */
    public WadlNotificationMgr(Context context){
       
        this.context = context;
    }
    
    private boolean isAvailable(int clientType){
      return true;
    }
    
    
    /**
     * 取消下载通知
     * @param appId
     */
    public static void cancelDownloadNotification(String appId)
    {
        // Must match the notifyKey built in update, so for app id "123" both use "wadl_123".
        String key = "wadl_" + appId;
        NotificationHelper.getInstance().cancelNotify(key);
    }
    
    
    public static void cancelAllDownloadNotification(){
        // Iterates a separate list filled from the manager's tasks, so changes to the manager's
        // collection during cancellation do not disturb the loop.
        List<WadlTask> list = new ArrayList<WadlTask>();
        list.addAll(WadlTaskMgr.getInstance().getTasks());
        
        for(WadlTask task : list){
           
            cancelDownloadNotification(task.getAppId());
        }
        // The count is the number of tasks, not the number of notifications that were actually
        // showing.
        WLog.info(TAG,"cancelAllDownloadNotification, app count:"+list.size());
    }
    

    /**
     * data is cast to WadlResult, so any other type throws ClassCastException; a null result or
     * null params is logged and ignored.
     */
    @Override
    public synchronized void update(Observable observable, Object data)
    {
      
        WadlResult wadlResult = (WadlResult)data;
        if(wadlResult == null || wadlResult.wadlParams == null){
             WLog.error(TAG, "update notification error wadlResult is null");
             return ; 
        }
        
        
        
        if(isAvailable(wadlResult.clientType) == false){
            return ;
        }
        
        WadlParams wadlParams = wadlResult.wadlParams;
        
        // 检查标志位
        if(wadlParams.hasFlag(0x00000004) == false){
            return ;
        }
        
        // Both flag bits must be set, or the call returns without posting or cancelling anything.
        if (wadlParams.hasFlag(0x80) == false) {
            return;
        }
        
        
        
        
        
        // The status carried by this result picks the switch branch below; statuses without a case
        // post nothing.
        int taskStatus = wadlResult.taskStatus;
        String appName = wadlParams.appName;
                
        // Fills the shared parameters that buildNotification, the notify id lookup and the intent
        // factory all read, overwriting the previous task's values.
        noticeParam.appId = wadlParams.appId;
        noticeParam.title = appName; 
        noticeParam.url = wadlParams.apkUrl;
        noticeParam.downloadType = 1;
        
        noticeParam.notifyKey = "wadl_" + wadlParams.appId;
        noticeParam.notifyType = 1;
        noticeParam.extraData = wadlParams.extraData;
        noticeParam.packageName = wadlParams.packageName;
                
        
        //参数检查
        if(TextUtils.isEmpty(noticeParam.title) || TextUtils.isEmpty(noticeParam.appId)){
             // Without an app name or app id no key can be formed, so the update is dropped before
             // any notification is built.
             WLog.info(TAG,"##@ Error param:"+ noticeParam.title + "," + noticeParam.appId);
             return ;
        }

        try{
            if (notification == null) { // 第一次时，初始化
                notification = NotificationHelper.getInstance().buildNotification(noticeParam);
            }else{ // 生成一个新的contentview 然后替换
                // Replacing the content view with a new one discards every view setting made for
                // an earlier status, so each branch starts again from the layout that
                // fillRemoteViews prepares.
                RemoteViews contentView = new RemoteViews(CommonDataAdapter.getInstance().getContext().getPackageName(), 2130903812);
                NotificationHelper.getInstance().fillRemoteViews(contentView);
                notification.contentView = contentView;  
            }
            
        } catch (Exception e) {
            // A failed first build leaves notification null, and the check below then ends the
            // update.
            WLog.exception(TAG, "init Notification>>>", e);
        }
        
        if(notification == null){
            return ;
        }
        
        boolean isOPPO = isOppoDevice();
        
        PendingIntent pIntent;
        // Computed once before the switch while notifyType is still 1. Every notify call below
        // posts under this id, including status 6, which changes notifyType to 3 afterwards.
        int notifyId = NotificationHelper.getInstance().getNotifyId(noticeParam.notifyKey, noticeParam.notifyType, noticeParam.appId);
        switch (taskStatus) {
           
            // Status 3 shows the text line instead of the progress row and makes the notification
            // ongoing and non-clearable. The old notification under the key is cancelled before
            // the shared post at the end.
            case 3:
                notification.tickerText = getFormattedString(2131494140, appName);
                
                notification.contentView.setViewVisibility(2131431693, View.VISIBLE);
                notification.contentView.setViewVisibility(2131431694, View.GONE);
                notification.contentView.setViewVisibility(2131431692, View.GONE);
                
                // The formatted title is cut by StringUtil.truncate with limit 18; the other
                // branches use the same limit.
                notification.contentView.setTextViewText(2131431691, StringUtil.truncate(getFormattedString(2131494143, appName), 18, true));
                notification.contentView.setTextViewText(2131431693, getString(2131494149));
                notification.contentView.setImageViewResource(2131431689, 2130842516);
                
                pIntent = WadlIntentFactory.createPendingIntent(context, 2, noticeParam);
                setNotificationIntent(notification, pIntent, true);
                
                // Plain assignment first, so flags left by an earlier status (such as auto-cancel)
                // are dropped before ongoing is added.
                notification.flags = Notification.FLAG_NO_CLEAR;
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                NotificationHelper.getInstance().cancelNotify(noticeParam.notifyKey);
                break;
                
            case 4:
                
                // Status 4 is the only branch that shows the progress bar and percentage.
                int progress = wadlResult.progress;
                if (QLog.isColorLevel()) {
                    WLog.info(TAG, ">>downloading:" + noticeParam.appId + ",progress=" + progress);
                }
                
                // 任务已完成或出错时不再显示进度
                int targetTaskStatus = WadlTaskMgr.getInstance().getTaskByAppId(wadlParams.appId).getTaskStatus();
                // Reads the manager's current status rather than this result's. A progress result
                // that arrives after the task reached 6 or 7 then leaves that final notification
                // in place.
                if(targetTaskStatus == 6 ||targetTaskStatus == 7){
                    return ;
                }
                
                
                notification.tickerText = getFormattedString(2131494140,appName);
                
                notification.contentView.setViewVisibility(2131431693, View.GONE);
                notification.contentView.setViewVisibility(2131431694, View.VISIBLE);
                notification.contentView.setViewVisibility(2131431692,
                        View.VISIBLE);
                // Determinate bar with maximum 100, so progress is expected in 0–100; a progress
                // of 42 gives a bar at 42/100 and the text "42%".
                notification.contentView.setProgressBar(2131431695, 100, progress, false);
                notification.contentView.setTextViewText(2131431692,
                        (progress * 100) / 100 + "%");
                
                notification.contentView.setImageViewResource(2131431689,
                        2130842516);
                
                notification.contentView.setTextViewText(2131431691,StringUtil.truncate(getFormattedString(2131494143,appName),18, true));
                
                pIntent = WadlIntentFactory.createPendingIntent(context, 2, noticeParam);
                // Here the click intent goes straight onto the root view whatever the SDK level,
                // unlike setNotificationIntent.
                notification.contentView.setOnClickPendingIntent(2131431688, pIntent);

                if(!TextUtils.isEmpty("")) { 
                    notification.contentView.setViewVisibility(2131431693, View.VISIBLE);
                    notification.contentView.setTextViewText(2131431693, Html.fromHtml(""));
                }else{
                    notification.contentView.setViewVisibility(2131431693, View.GONE);
                }
                
                notification.flags = Notification.FLAG_NO_CLEAR;
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                
                break;
                
            case 6:
            {
                WLog.info(TAG, ">>complete:" + noticeParam.appId);
                // Status 6 switches to notifyType 3 and builds a new notification that replaces
                // the shared one. Later updates reuse this object through the content-view
                // replacement path.
                noticeParam.notifyType = 3;
                notification = NotificationHelper.getInstance().buildNotification(noticeParam);
                if (notification == null) {
                    return;
                }
                
                notification.tickerText = getString(2131494141);
                notification.contentView.setViewVisibility(2131431693, View.VISIBLE);
                notification.contentView.setViewVisibility(2131431694, View.GONE);
                notification.contentView.setViewVisibility(2131431692, View.GONE);

                notification.contentView.setTextViewText(2131431693,  getString(2131494148));

                notification.contentView.setTextViewText(2131431691, StringUtil.truncate(appName,18, true));
                pIntent = WadlIntentFactory.createPendingIntent(context, 4, noticeParam);

                // Passing false always uses contentIntent, so the whole notification opens intent
                // type 4 on every SDK level.
                setNotificationIntent(notification, pIntent,false);
                
                // Shows the app's own icon when ImageUtil can load one and falls back to the
                // default resource when it returns null.
                Bitmap icon = ImageUtil.loadAppIcon(noticeParam.appId);
                if(icon != null){
                    notification.contentView.setImageViewBitmap(2131431689, icon);
                }else{
                    WLog.info(TAG, "##@>>download icon fail,so we use default notification icon");
                    notification.contentView.setImageViewResource(2131431689, 2130842516);
                }
                
                
                // Auto-cancel replaces the ongoing and no-clear flags from statuses 3 and 4, so
                // the user can dismiss the finished notification.
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
                NotificationHelper.getInstance().cancelNotify(noticeParam.notifyKey);

                
                // On OPPO devices a plain builder notification is posted under the same id and the
                // method returns. The custom-view notification, its background and the shared post
                // below are then skipped.
                if(isOPPO){
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);
                    builder.setSmallIcon(2130842519)
                    .setAutoCancel(true)
                    .setContentTitle(StringUtil.truncate(appName,18, true))
                    .setContentText(StringUtil.truncate(getString(2131494148),18, true))
                    .setContentIntent(WadlIntentFactory.createPendingIntent(context, 4, noticeParam));
                    
                    NotificationHelper.getInstance().notify(notifyId,builder.build());
                    return ;
                }
                
                break;
            }
            // Status 5 uses a different icon and intent type 1, and, like statuses 6 and 7,
            // becomes dismissible.
            case 5: {
                
                WLog.info(TAG, ">>pause:" + noticeParam.appId);

                notification.tickerText = getString(2131494146);

                notification.contentView.setViewVisibility(2131431693, View.VISIBLE);
                notification.contentView.setViewVisibility(2131431694, View.GONE);
                notification.contentView.setViewVisibility(2131431692, View.GONE);
                
                notification.contentView.setImageViewResource(2131431689, 2130842519);


                notification.contentView.setTextViewText(2131431691, StringUtil.truncate(appName,18, true));
                
                notification.contentView.setTextViewText(2131431693, getString(2131494146));
                

                pIntent = WadlIntentFactory.createPendingIntent(context, 1, noticeParam);
                setNotificationIntent(notification, pIntent,true);
                
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
           
                NotificationHelper.getInstance().cancelNotify(this.noticeParam.notifyKey);
                
                
                if(isOPPO){
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);
                    builder.setSmallIcon(2130842519)
                    .setAutoCancel(true)
                    .setContentTitle(StringUtil.truncate(appName,18, true))
                    .setContentText(StringUtil.truncate(getString(2131494146), 18,true))
                    .setContentIntent(WadlIntentFactory.createPendingIntent(context, 1, noticeParam));
                    
                    Notification oppoNotification = builder.build();
                    // Unlike the OPPO posts for statuses 6 and 7, this one adds no-clear on top of
                    // auto-cancel, so it cannot be swiped away.
                    oppoNotification.flags |= Notification.FLAG_NO_CLEAR;
                    NotificationHelper.getInstance().notify(notifyId,oppoNotification);
                    return ;
                }
                
                break;
            }
            // Status 7 uses its own icon, and the ticker and text are formatted around an error
            // message.
            case 7: {
                

                WLog.info(TAG, ">>error:" + noticeParam.appId);
                notification.contentView.setViewVisibility(2131431693, View.VISIBLE);
                notification.contentView.setViewVisibility(2131431694, View.GONE);
                notification.contentView.setViewVisibility(2131431692, View.GONE);
                notification.contentView.setImageViewResource(2131431689, 2130842517);
                
                String errorInfo = "下载失败";
                if(TextUtils.isEmpty(errorInfo)){
                    errorInfo = getString(2131494152);
                }
                
                // The error message fills both the ticker and the text line through different
                // format strings.
                notification.tickerText = getFormattedString(2131494142,errorInfo);
                
                notification.contentView.setTextViewText(2131431693, getFormattedString(2131494147,errorInfo));
               
                notification.contentView.setTextViewText(2131431691, StringUtil.truncate(appName, 18,true));
                pIntent = WadlIntentFactory.createPendingIntent(context, 1, noticeParam);
                setNotificationIntent(notification, pIntent,true);
                
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
                NotificationHelper.getInstance().cancelNotify(this.noticeParam.notifyKey);
                
                
                if(isOPPO){
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);
                    builder.setSmallIcon(2130842517)
                    .setAutoCancel(true)
                    .setContentTitle(StringUtil.truncate(appName, 18,true))
                    .setContentText(StringUtil.truncate(getFormattedString(2131494147, errorInfo), 18,true))
                    .setContentIntent(WadlIntentFactory.createPendingIntent(context, 1, noticeParam));
                    
                    NotificationHelper.getInstance().notify(notifyId,builder.build());
                    return ;
                }
                
                break;
            }
            // Statuses 9 and 12 remove the notification through clearNotify rather than
            // cancelNotify and post nothing.
            case 9:
            case 12:
                NotificationHelper.getInstance().clearNotify(this.noticeParam.notifyKey);
                return ;
            // Any other status leaves an existing notification as it is.
            default:
                WLog.info(TAG,"##@No notification for wadl task status:"+taskStatus);
                return ;
        }
        
        
        notification.when = NotificationHelper.getInstance().getNotifyId(noticeParam.notifyKey, noticeParam.notifyType, this.noticeParam.appId);
        try{
            // Forces a white background on the root view; a failure here is only logged and the
            // notification is still posted.
            notification.contentView.setInt(2131431688, "setBackgroundColor", 0xFFFFFFFF);
        }catch(Exception e){
            WLog.error(TAG,"set contentView background exception:"+e.toString());
        }
        
        // The shared post for statuses 3 and 4, and for 5, 6 and 7 on devices where isOppoDevice
        // returned false.
        NotificationHelper.getInstance().notify(notifyId,notification);
        if (QLog.isColorLevel()) {
            WLog.info(TAG,"notify key=" + this.noticeParam.notifyKey + " type=" + this.noticeParam.notifyType+"appid="+noticeParam.appId);
        }
        
    }
    
    /**
     * Case-sensitive substring test on the manufacturer: "OPPO" matches, "oppo" or "Oppo" does
     * not.
     */
    private boolean isOppoDevice(){
        final String BRAND_OF_OPPO = "OPPO";
        String manufacturer = DeviceInfoUtil.getManufacturer();
        if (manufacturer.indexOf(BRAND_OF_OPPO) >= 0) {
            WLog.info(TAG, "##@isOPPO:YES");
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * With limitedVersion and SDK above 10, only a tap on the layout's root view fires the intent.
     * Otherwise, and always when limitedVersion is false, the intent is set as the notification's
     * contentIntent.
     */
    protected void setNotificationIntent(Notification notification,PendingIntent pendingIntent,boolean limitedVersion) {
        if (limitedVersion) {
            if (Build.VERSION.SDK_INT > 10) {
                notification.contentView.setOnClickPendingIntent(2131431688, pendingIntent);
            } else {
                notification.contentIntent = pendingIntent;
            }
        }else{
            notification.contentIntent = pendingIntent;
        }
    }
    

    /**
     * Resolves against CommonDataAdapter's context, not the one passed to the constructor.
     */
    protected String getString(int stringId) { // 获取String
        return CommonDataAdapter.getInstance().getContext().getString(stringId);
    }

    /**
     * Delegates to Context.getString with format arguments, so args must match the resource's
     * placeholders.
     */
    protected String getFormattedString(int stringId, Object... args) {
        return CommonDataAdapter.getInstance().getContext().getString(stringId, args);
    }
}
