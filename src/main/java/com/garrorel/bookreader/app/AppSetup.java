/*
 * Loads app-wide settings once from the asset app_setup.xml and keeps them in public fields. get()
 * creates the single instance lazily under a lock, and the constructor reads the asset through
 * FileUtils.readAsset using MyApp's context, so the application object must exist before the first
 * call. SAX start-element listeners on the children of the root element <app> copy attributes into
 * the fields. An attribute that is absent leaves its field null.
 */
package com.garrorel.bookreader.app;

import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.garrorel.bookreader.utils.FileUtils;

import org.xml.sax.Attributes;

public class AppSetup {

	public String billingPublicKey;
	public String autorisationLogin;
	public String autorisationPass;
	public String bugsenseId;
	public String pushwooshAppId;
	public String pushwooshSenderId;
	
	private static AppSetup instance;
	public static synchronized AppSetup get() 
	{
		if (instance==null)
			instance = new AppSetup();
		return instance;
	}
	
	private AppSetup() 
	{
		load();
	}
	
	private void load()
	{
		String setupData = FileUtils.readAsset(MyApp.getContext(), "app_setup.xml");
	    RootElement root = new RootElement("app");
	    // getChild matches only direct children of <app> with this name; a listener fires for each
	    // such start tag, so a repeated tag overwrites the earlier value.
	    root.getChild("billing").setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attr) {
				billingPublicKey = attr.getValue("key");
			}
		});
	    root.getChild("bugsense").setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attr) {
				bugsenseId = attr.getValue("id");
			}
		});
	    root.getChild("autorisation").setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attr) {
				autorisationLogin = attr.getValue("login");
				autorisationPass = attr.getValue("pass");				
			}
		});
	    root.getChild("pushwoosh").setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attr) {
				pushwooshAppId = attr.getValue("app_id");
				pushwooshSenderId = attr.getValue("sender_id");	
			}
		});
	    // A parse error is printed and swallowed: fields set before the failure keep their values,
	    // and the rest stay null.
	    try {
			Xml.parse(setupData, root.getContentHandler());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
