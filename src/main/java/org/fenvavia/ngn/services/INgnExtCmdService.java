/*
 * Declares the state of an external command as paired getters and setters: a mode and a status,
 * strings for the call request, screen, text, login, password, error and out URLs, config value
 * and outgoing call fields, plus a media type and a web-view flag. Beyond the accessors, it
 * declares a URL parser, a completion call and field resets.
 */
package org.fenvavia.ngn.services;

import android.app.Activity;

import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.impl.NgnExtCmdService;

public interface INgnExtCmdService extends INgnBaseService{


	/**
	 * The mode and status enum types are nested in the implementation class NgnExtCmdService, so
	 * this interface depends on that class.
	 */
	NgnExtCmdService.eExtCmdMode getExtCmdMode();
	void setExtCmdMode(NgnExtCmdService.eExtCmdMode extCmdMode);

	String getExtCmdCallRequest();
	void setExtCmdCallRequest(String extCmdCallRequest);

	String getExtCmdScreen();
	void setExtCmdScreen(String extCmdScreen);

	String getExtCmdSendText();
	void setExtCmdSendText(String extCmdSendText);

	String getExtCmdContent_title();
	void setExtCmdContent_title(String extCmdContent_title);

	NgnExtCmdService.eExtCmdStatus getExtCmdStatus();
	void setExtCmdStatus(NgnExtCmdService.eExtCmdStatus extCmdStatus);

	String getExtCmdLogin();
	void setExtCmdLogin(String extCmdLogin);

	String getExtCmdPwd();
	void setExtCmdPwd(String extCmdPwd);

	String getExtCmdErrorUrl();
	void setExtCmdErrorUrl(String extCmdErrorUrl);

	String getExtCmdOutUrl();
	void setExtCmdOutUrl(String extCmdOutUrl);

	String getExtCmdConfigValue();
	void setExtCmdConfigValue(String extCmdConfigValue);

	String getExtCmdOutCallNum();
	void setExtCmdOutCallNum(String extCmdOutCallNum);

	String getExtCmdOutCallHash();
	void setExtCmdOutCallHash(String extCmdOutCallHash);

	String getExtCmdOutCallConf();
	void setExtCmdOutCallConf(String extCmdOutCallConf);


	/**
	 * This field alone is a boolean, so its getter uses the is-prefix instead of get.
	 */
	boolean isWebViewExecuteExtCmd();
	void setWebViewExecuteExtCmd(boolean webViewExecuteExtCmd);

	String getUrlInfo();
	/**
	 * Unlike the setters, this takes a URL string and returns a boolean, and it sits beside
	 * getUrlInfo, which has no matching setter.
	 */
	boolean extCmdExtractUrlInfo(String InfoUrl);
	String getInfoRemotePartyUri();
	void setInfoRemotePartyUri(String InfoRemotePartyUri);

	NgnMediaType getExtCmdCallMediaType();
	void setExtCmdCallMediaType(NgnMediaType extCmdCallMediaType);

	/**
	 * Takes the Activity to call back and a status value from the nested enum, and returns a
	 * boolean.
	 */
	boolean endOfExtCmd(Activity activityCallback, NgnExtCmdService.eExtCmdStatus extcmdstatus);
	/**
	 * The one-argument overload exists beside the two-argument one that also takes resetMediaType.
	 */
	void resetExtCmdFields(boolean resetStatusFields);
	void resetExtCmdFields(boolean resetStatusFields, boolean resetMediaType);
}
