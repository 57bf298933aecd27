/*
 * Passes WeChat callback intents to a WeChatActivityHandler, closing itself straight after
 * creation so it shows no screen of its own.
 */
package ggb.wb.az.ssbk.ppdfk.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.libSocial.WeChat.WeChatActivityHandler;

public class WXEntryActivity extends Activity{
	private WeChatActivityHandler handler = null;
	@Override 
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		handler = new WeChatActivityHandler();
		handler.onCreate(this);
		// Called after handler.onCreate(this), so the handler gets the launch intent before the
		// activity closes.
		finish();
	}
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		if(handler != null)	
			handler.onNewIntent(intent);
	}
}
