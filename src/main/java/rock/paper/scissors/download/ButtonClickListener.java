/*
 * Routes a click to one of several download-screen actions, chosen by the action code fixed at
 * construction, using the owning activity's button, resource manager and log reporter. Code 0
 * toggles the button label and pauses or starts downloads. Codes 1, 3 and 4 log a label and start
 * downloads again. Code 2 tries an app link, then a web page, then copies the address to the
 * clipboard. Any other code starts unzipping again.
 */
package rock.paper.scissors.download;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.single.mod.download.ui.MainActivity;

public final class ButtonClickListener implements View.OnClickListener
{
	public final int action;
	public final MainActivity activity;
	
    public ButtonClickListener(MainActivity ownerActivity, int actionType)
	{
		action = actionType;
        activity = ownerActivity;
    }
	
	@Override
	public final void onClick(View view)
	{
		switch (action)
		{
			case 0:
				// The button's current text decides what happens: while it shows the pause label,
				// a click pauses and switches it to the start label, and any other text starts
				// downloads and switches it back to the pause label.
				if (activity.actionButton.getText().equals("暂停"))
				{
					activity.actionButton.setText("开始");
					activity.resourceManager.pauseDownloads();
				}
				else
				{
					activity.actionButton.setText("暂停");
					activity.resourceManager.startDownloads();
				}
				break;
			case 1:
				activity.logReporter.log("重试");
				activity.resourceManager.startDownloads();
				break;
			case 2:
                activity.logReporter.log("立即跳转");
                try
				{
                    Intent browser = new Intent();
					browser.setData(Uri.parse("ghzhushou://home"));
                    browser.setAction(android.content.Intent.ACTION_VIEW);
                    browser.addCategory(Intent.CATEGORY_BROWSABLE);
                    browser.addCategory(Intent.CATEGORY_DEFAULT);
                    browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(browser);
                }
				catch (Exception ex)
				{
                    // Reached when starting the custom-scheme intent throws, for example when no
                    // activity handles it, so a plain web view intent is tried next.
                    try
					{
						Uri ghzsUrl = Uri.parse("https://www.ghzs.com/");
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, ghzsUrl));    	
                    }
					catch (Exception exc)
					{
                        ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("光环官网", "https://www.ghzs.com/");
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(activity, "打开浏览器失败，已将光环官网复制到粘贴板", Toast.LENGTH_LONG).show();
                    }
                }
				break;
			case 3:
				activity.logReporter.log("重试");
				activity.resourceManager.startDownloads();
				break;
			case 4:
				activity.logReporter.log("确定");
				activity.resourceManager.startDownloads();
				break;
			default:
				activity.logReporter.log("重试");
				// Only this branch unzips again. Every other case starts the downloads again.
				activity.resourceManager.startUnzipping();
				break;
		}
	}
}
