/*
 * Broadcast receiver whose onReceive ignores its context and intent and performs no work.
 */
package com.zalreto.globals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadClickedReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
