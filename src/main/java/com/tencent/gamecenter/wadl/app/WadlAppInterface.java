/*
 * Serves as the AppInterface for the game-download process. Lifecycle callbacks log through WLog
 * and then hand over to the superclass. The app id comes from AppSetting, the application context
 * from BaseApplicationImpl, and the current account from getAccount.
 */
package com.tencent.gamecenter.wadl.app;

import android.os.Bundle;

import com.tencent.common.app.AppInterface;
import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.common.config.AppSetting;
import com.tencent.mobileqq.persistence.EntityManagerFactory;
import com.tencent.open.wadl.WLog;
import com.tencent.qphone.base.util.BaseApplication;

import mqq.app.AppRuntime;

public class WadlAppInterface extends AppInterface
{
  public WadlAppInterface(BaseApplicationImpl application, String processName)
  {
    super(application, processName);
    WLog.info("WadlAppInterface.java", "##@WadlAppInterface()");
  }

  protected void onRunningBackground()
  {
    WLog.info("WadlAppInterface.java", "##@onRunningBackground()");
    super.onRunningBackground();
  }

  protected void onRunningForeground()
  {
    WLog.info("WadlAppInterface.java", "##@onRunningForeground()");
    super.onRunningForeground();
  }

  public AppRuntime getAppRuntime(String name)
  {
    return super.getAppRuntime(name);
  }

  protected void onCreate(Bundle bundle)
  {
    WLog.info("WadlAppInterface.java", "##@onCreate()");
    super.onCreate(bundle);
  }

  protected void onDestroy()
  {
    WLog.info("WadlAppInterface.java", "##@onDestroy()");
    super.onDestroy();
  }

  public int getAppid()
  {
    return AppSetting.getAppId();
  }

  /**
   * Both overloads return null, so no entity manager factory is offered here and callers must
   * handle a null result.
   */
  public EntityManagerFactory getEntityManagerFactory(String name)
  {
    return null;
  }

  public EntityManagerFactory getEntityManagerFactory()
  {
    return null;
  }

  public BaseApplication getApp()
  {
    return BaseApplicationImpl.getContext();
  }

  /**
   * Each call is logged before the account is read, so frequent callers add one log line per call.
   */
  public String getCurrentAccountUin()
  {
    WLog.info("WadlAppInterface.java", "##@getCurrentAccountUin()");
    return getAccount();
  }
}
